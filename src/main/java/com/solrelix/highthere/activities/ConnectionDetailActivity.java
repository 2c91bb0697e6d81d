package com.solrelix.highthere.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.ConnectionProfileFragment;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.listeners.ProfilePictureListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.views.ReportDialog;

import retrofit.client.Response;

/**
 * Someone's full profile. Shows ConnectionProfileFragment for the "user" extra (a User) and
 * answers its connect, skip and report actions. "fromSearch" true (a buddy, a request, or the
 * current user) hides the HighThere / ByeThere footer.
 * <p>
 * A connect, skip or report done here is left for the screen below in HighTherePrefs: the meet
 * screen then moves on to its next card (after a skip it also keeps that card for rewind), and
 * the search screen drops the row it opened.
 */
public class ConnectionDetailActivity extends BaseFragmentActivity implements HighThereListener,
        ProfilePictureListener {

    public static final String TAG = "ConnectionDetailActivity";

    /**
     * From the "fromSearch" extra. It also tells whether a chat may be in progress with the user,
     * which makes a report ask for confirmation.
     */
    private boolean mConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_detail);

        User user = (User) getIntent().getSerializableExtra("user");
        mConnected = getIntent().getBooleanExtra("fromSearch", false);
        if (user == null) {
            finish();
            return;
        }

        // On re-creation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            ConnectionProfileFragment fragment = new ConnectionProfileFragment();
            Bundle args = new Bundle();
            args.putString(ConnectionProfileFragment.ARG_CURRENT_USER, new Gson().toJson(user));
            args.putBoolean(ConnectionProfileFragment.ARG_CONNECTED, mConnected);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, ConnectionProfileFragment.TAG).commit();
        }
    }

    /** Someone else's pictures are only looked at here; there is nothing to edit. */
    @Override
    public void onProfilePictureClick() {
    }

    @Override
    public void onFirstConnect(final User connection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.get_connected);
        builder.setMessage(R.string.get_connected_message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConnect(connection);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * The profile stays on screen; once the server has the request, the footer goes away.
     */
    @Override
    public void onConnect(final User connection) {
        if (connection != null) {
            Log.d("CONNECT WITH", connection.getFirst_name());
            FlurryAgent.logEvent("Connect");
            ApiClient.getClient().meetConnect(connection.getId(), new BaseCallback() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    HighTherePrefs.setHighThereOnDetail(true);
                    Toast.makeText(ConnectionDetailActivity.this,
                            getString(R.string.highthere_sent, connection.getFirst_name()),
                            Toast.LENGTH_SHORT).show();
                    ConnectionProfileFragment fragment = getProfileFragment();
                    if (fragment != null) {
                        fragment.hideButtons(true);
                    }
                }
            });
        }
    }

    /**
     * Once the server has the skip, the profile closes.
     */
    @Override
    public void onSkip(User connection) {
        if (connection != null) {
            Log.d("SKIP", connection.getFirst_name());
            FlurryAgent.logEvent("Skip");
            ApiClient.getClient().meetSkip(connection.getId(), new BaseCallback() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    // The meet screen reads the skip flag only together with the first one.
                    HighTherePrefs.setHighThereOnDetail(true);
                    HighTherePrefs.setByeThereOnDetail(true);
                    finish();
                }
            });
        }
    }

    /**
     * The report dialog starts ReportActivity for a result with ReportDialog.REPORT_CODE.
     */
    @Override
    public void onReport(User user, boolean userProfile) {
        ReportDialog reportDialog = new ReportDialog(this, user);
        reportDialog.show(mConnected);
    }

    /**
     * A reported user leaves the meet cards and the search results, and the profile closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ReportDialog.REPORT_CODE && resultCode == RESULT_OK) {
            HighTherePrefs.setHighThereOnDetail(true);
            finish();
        }
    }

    private ConnectionProfileFragment getProfileFragment() {
        return (ConnectionProfileFragment) getSupportFragmentManager()
                .findFragmentByTag(ConnectionProfileFragment.TAG);
    }

    /*
     * A single profile has nothing to rewind, no list of connections and no own profile to save.
     */

    @Override
    public void onRewind() {

    }

    @Override
    public void showConnections() {

    }

    @Override
    public void saveProfile() {

    }

    @Override
    public void manageToolBar() {

    }

    @Override
    public void onShare() {

    }
}
