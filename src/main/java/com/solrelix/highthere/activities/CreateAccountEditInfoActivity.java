/*
 * Keeps a count of revealed pages across configuration changes and grows it one page at a time as
 * the user proceeds, while Back steps the pager back. The final save runs in a fixed order: the
 * progress dialog shows, getKey starts the key handshake, onKeyReady encrypts the cached user's
 * coordinates and sends the profile, and aesCallBack ends it by opening the profile screen or
 * dismissing the dialog. The save path and onDestroy share the non-cancelable progress dialog.
 */
package com.solrelix.highthere.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.EditProfilePagerAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.CreateProfileListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Onboarding: energy level, way of consuming, interests and story, one page each, revealed one
 * by one. Each page saves its choice on the cached user; the last one calls onFinish, which sends
 * the whole profile to the server and then opens ProfileActivity.
 */
public class CreateAccountEditInfoActivity extends BaseFragmentActivity implements CreateProfileListener {

    private static final String TAG = "CreateAccountEditInfo";
    /**
     * Bundle key for the number of pages the adapter currently reveals.
     */
    private static final String PAGE_COUNT = "PAGE_COUNT";

    private ViewPager mViewPager;
    private EditProfilePagerAdapter mAdapter;
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_edit_info);

        // Built once per activity and reused by every save attempt; it cannot be cancelled, so
        // only the save outcome or onDestroy closes it.
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.loading));
        mProgress.setCancelable(false);

        mAdapter = new EditProfilePagerAdapter(getSupportFragmentManager());
        // The pages already revealed stay revealed after a configuration change.
        if (savedInstanceState != null) {
            // Without saved state the adapter keeps its own starting count; a saved state missing
            // the key falls back to one page.
            mAdapter.setPageCount(savedInstanceState.getInt(PAGE_COUNT, 1));
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // All four pages are kept, so choices made on a page are still shown when swiping back.
        mViewPager.setOffscreenPageLimit(EditProfilePagerAdapter.MY_STORY_PAGE);
        mViewPager.setAdapter(mAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE_COUNT, mAdapter.getCount());
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, for example
        // when a save is in flight during rotation.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Back goes to the previous page; on the first page it leaves.
     */
    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } else {
            super.onBackPressed();
        }
    }

    /****************
     * CREATEPROFILELISTENER
     ******************/
    @Override
    public void onProceedToNextPage() {
        // MY_STORY_PAGE is the last index, so on the story page this returns without moving.
        int next = mViewPager.getCurrentItem() + 1;
        if (next > EditProfilePagerAdapter.MY_STORY_PAGE) {
            return;
        }
        // The next page is revealed only the first time the user gets this far.
        if (next >= mAdapter.getCount()) {
            mAdapter.setPageCount(next + 1);
            // The pager must learn the new count before setCurrentItem, or it cannot move to the
            // new page.
            mAdapter.notifyDataSetChanged();
        }
        mViewPager.setCurrentItem(next, true);
    }

    @Override
    public void onFinish() {
        saveProfile();
    }

    /**
     * Same save as ProfileActivity.saveProfile: AES handshake, then the profile with the encrypted
     * coordinates. The names go along when the cached user has them.
     */
    private void saveProfile() {
        // The pages saved each choice on this cached user, so everything sent below is read from
        // it.
        final User user = UserHelper.getCurrentUser();
        final HighThereAES highThereAES = new HighThereAES();

        mProgress.show();

        final AESCallBack aesCallBack = new AESCallBack() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                super.success(jsonElement, response);
                Log.d(TAG, "success: " + jsonElement);
                // A finishing activity skips the dialog and navigation; onDestroy closes the
                // dialog instead.
                if (isFinishing()) {
                    return;
                }
                mProgress.dismiss();
                // Marks the cached profile as changed for the screens that read this flag.
                HighTherePrefs.setProfileChanged(true);

                Intent intent = new Intent(CreateAccountEditInfoActivity.this, ProfileActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                // The user stays on the story page and can try again.
                super.failure(error);
                mProgress.dismiss();
            }
        };
        // The callback is handed the same AES instance whose key and app result go into the
        // request.
        aesCallBack.setHighThereAES(highThereAES);

        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean ready) {
                // Without a key nothing is sent, so the dialog is closed here and a generic error
                // is shown.
                if (!ready) {
                    mProgress.dismiss();
                    Toast.makeText(CreateAccountEditInfoActivity.this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, String> latlng = new HashMap<>();
                latlng.put(HighThereAES.LATITUDE, user.getLatitude());
                latlng.put(HighThereAES.LONGITUDE, user.getLongitude());
                try {
                    latlng = highThereAES.encryptLatLgn(latlng);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    // An encryption error is routed to the callback's failure path, so it closes
                    // the dialog the same way a failed request does.
                    aesCallBack.failure(RetrofitError.unexpectedError(null, e));
                    return;
                }
                String elat = latlng.get(HighThereAES.LATITUDE);
                String elng = latlng.get(HighThereAES.LONGITUDE);

                // Both names must be non-empty to use the call that also sends them; otherwise
                // only the profile fields go.
                if (!TextUtils.isEmpty(user.getFirst_name()) && !TextUtils.isEmpty(user.getLast_name())) {
                    ApiClient.getClient().updateProfileWithName(
                            user.getFirst_name(), user.getLast_name(), user.getEnergy_level(),
                            user.getIngestion_method(), user.getInterests(),
                            user.getStatus(),
                            elat,
                            elng,
                            user.getMy_story(),
                            user.getBirth_date(), highThereAES.getAppResult(), aesCallBack);
                } else {
                    ApiClient.getClient().updateProfile(
                            user.getEnergy_level(),
                            user.getIngestion_method(),
                            user.getInterests(),
                            user.getStatus(),
                            elat,
                            elng,
                            user.getMy_story(),
                            user.getBirth_date(),
                            highThereAES.getAppResult(), aesCallBack);
                }
            }
        });
        // Called last, after the listener it reports to is set.
        highThereAES.getKey();
    }
}
