/*
 * Shared base for the app's main screens. It swaps fragments into R.id.container for in-app
 * sections, launches other activities for reports, joints, connections, web pages, sharing and
 * support mail, and sets the status bar color for each section. onStart clears the last opened
 * daily joints only while fromRes is false. onResume then sets fromRes, checks the network and
 * starts the analytics session through the parent class. Back with an empty fragment back stack
 * asks before finishing. Push registration is kept in step with the server through mRegId and the
 * flags stored in GCMPrefs, with registration on a background task and the server post made by
 * Retrofit callback.
 */
package com.solrelix.highthere.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.BuddiesFragment;
import com.solrelix.highthere.fragments.DailyJointsFragment;
import com.solrelix.highthere.fragments.MeetPeopleFragment;
import com.solrelix.highthere.fragments.MoodFragment;
import com.solrelix.highthere.fragments.MyProfileFragment;
import com.solrelix.highthere.fragments.PreferencesFragment;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.ReportDialog;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseHighThereFragmentActivity extends BaseFragmentActivity {

    /**
     * Request code for the new-joint form; package-visible so code handling the result can match
     * it against requestCode.
     */
    static final int         NEW_JOINT_REQUEST = 420;
    /**
     * Messaging client; set by gcmRegister, or by the background task if it is still null there.
     */
    private GoogleCloudMessaging mGcm;
    /**
     * Registration id read from GCMPrefs or returned by register(); postRegId sends whatever this
     * holds when it is called, and the background task writes it off the main thread.
     */
    private String mRegId;
    /**
     * False until the first onResume; while false, onStart clears the last opened daily joints.
     * Only setFromRes can set it back to false.
     */
    private boolean          fromRes           = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // A null bundle means a fresh start, so the enter animation runs then but not when the
        // activity is rebuilt from saved state, e.g. after rotation.
        if ( savedInstanceState == null ) {
            overridePendingTransition( R.anim.anim_slide_in_left, R.anim.anim_scale_to_min );
        }
    }

    private void checkStack() {
        Log.d( "destroy", "checkStack() called with: isTaskRoot(): " + isTaskRoot() );
    }

    @Override
    public void onBackPressed() {
        // Zero entries means no fragment transaction is left to pop, so back would leave the
        // screen and the user confirms first; otherwise super pops the top entry.
        int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
        if ( stackHeight == 0 ) {
            AlertDialog.Builder alert = new AlertDialog.Builder( this );
            alert.setTitle( R.string.highthere );
            alert.setMessage( R.string.close_app_message );
            alert.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    // Yes finishes the activity and clears the stored last opened daily joints; No
                    // has a null listener and only dismisses the dialog.
                    finish();
                    JointHelper.clearLastOpenDailyJoints();
                }
            } );
            alert.setNegativeButton( R.string.no, null );
            alert.create().show();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isFromRes() {
        return fromRes;
    }

    public void setFromRes( boolean fromRes ) {
        this.fromRes = fromRes;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Clearing happens before super.onStart(). On the first start fromRes is false, so it
        // clears; onResume then sets fromRes, so later restarts of this instance keep the data
        // unless setFromRes(false) is called.
        if ( !isFromRes() ) {
            JointHelper.clearLastOpenDailyJoints();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The flag is set before the network check, so it is true even when NoNetworkActivity is
        // started; super.onResume() comes last and opens the analytics session.
        setFromRes( true );
        checkForNetworkConnection();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void checkForNetworkConnection() {
        // Runs on each resume, so coming back from NoNetworkActivity checks again and opens it
        // again while still offline.
        if ( !Util.isNetworkConnected() ) {
            Toast.makeText( this, R.string.network_unavailable, Toast.LENGTH_SHORT ).show();
            Intent displayIntent = new Intent( this, NoNetworkActivity.class );
            startActivity( displayIntent );
        }
    }

    public void showMeetPeople( boolean isDelete ) {
        MeetPeopleFragment meetPeopleFragment = new MeetPeopleFragment();
        // loadNextConnection is called on the fragment before it is added to the activity.
        if ( isDelete ) {
            meetPeopleFragment.loadNextConnection();
        }
        try {
            // commitAllowingStateLoss lets the swap go through after state has been saved, where
            // commit() would throw; the catch logs any IllegalStateException still thrown and
            // leaves the current fragment in place, and the status bar color is set either way.
            getSupportFragmentManager().beginTransaction().replace( R.id.container, meetPeopleFragment, MeetPeopleFragment.TAG )
                    .commitAllowingStateLoss();
        } catch ( IllegalStateException e ) {
            e.printStackTrace();
        }
        changeStatusBarColor( R.color.darker_blue );
    }

    public void checkLastActivity() {
        // Chooses the start screen. A stored last-open time of 0 or an empty status on the current
        // user goes to the mood screen; otherwise the mood screen shows only when more than
        // 3,600,000 ms have passed. E.g. last open 1,000,000, now 4,700,000: the gap of 3,700,000
        // is over the limit, so the mood screen shows; a gap of exactly 3,600,000 shows
        // MeetPeople. getCurrentUser() must return a user.
        long currentTime = System.currentTimeMillis();
        long lastOpenTime = HighTherePrefs.getLastOpen( this );
        if ( lastOpenTime != 0 && !TextUtils.isEmpty( UserHelper.getCurrentUser().getStatus() ) ) {
            // If it is more than an hour ago
            if ( ( currentTime - lastOpenTime ) > ( 60 * 60 * 1000 ) ) {
                // Only the mood branches store the current time, so the hour counts from when the
                // mood screen was last chosen here. This MoodFragment is added without
                // MoodFragment.TAG, unlike in showStatusScreen.
                getSupportFragmentManager().beginTransaction().replace( R.id.container, new MoodFragment() ).commit();
                HighTherePrefs.setLastOpen( this, currentTime );
            } else {
                getSupportFragmentManager().beginTransaction().replace( R.id.container, new MeetPeopleFragment(), MeetPeopleFragment.TAG ).commit();
            }
        } else {
            // Status screen
            getSupportFragmentManager().beginTransaction().replace( R.id.container, new MoodFragment() ).commit();
            HighTherePrefs.setLastOpen( this, currentTime );
        }

        changeStatusBarColor( R.color.darker_blue );
    }

    public void showStatusScreen() {
        // Unlike the other in-app section methods, this leaves the status bar color unchanged.
        Fragment fragment = new MoodFragment();
        getSupportFragmentManager().beginTransaction().replace( R.id.container, fragment, MoodFragment.TAG ).commit();
    }

    public void showJoints() {
        Fragment fragment = new DailyJointsFragment();
        getSupportFragmentManager().beginTransaction().replace( R.id.container, fragment, DailyJointsFragment.TAG ).commit();
        // Green bar for the joints section; the other in-app sections here use darker_blue.
        changeStatusBarColor( R.color.darker_green_bg );

    }

    public void showMyProfile() {
        Fragment fragment = new MyProfileFragment();
        Bundle bundle = new Bundle();
        // The profile fragment gets EDIT_MODE set to false in its arguments.
        bundle.putBoolean( MyProfileFragment.EDIT_MODE, false );
        fragment.setArguments( bundle );
        getSupportFragmentManager().beginTransaction().replace( R.id.container, fragment, MyProfileFragment.TAG ).commit();
        changeStatusBarColor( R.color.darker_blue );
    }

    public void showSettings() {
        Fragment fragment = new PreferencesFragment();
        // Tagged with a string literal, so a later findFragmentByTag must use the same text.
        getSupportFragmentManager().beginTransaction().replace( R.id.container, fragment, "PREFERENCES_FRAGMENT" ).commit();
        changeStatusBarColor( R.color.darker_blue );
    }

    public void showAbout() {
        // Web pages open in-app: WebViewActivity gets the address under EXTRA_URL. store,
        // showPrivacy, showTerms, showBlog and the social-page methods follow the same pattern
        // with fixed addresses.
        Intent intent = new Intent( this, WebViewActivity.class );
        intent.putExtra( WebViewActivity.EXTRA_URL, "http://www.appsite.example/about" );
        startActivity( intent );
    }

    public void showHopper() {
        Intent intent = new Intent( this, HopperActivity.class );
        startActivity( intent );
    }

    public void report( User recipient ) {
        Intent reportActivity = new Intent( this, ReportActivity.class );
        // The result returns to onActivityResult under ReportDialog.REPORT_CODE; only the user id
        // goes into the extras.
        reportActivity.putExtra( ReportActivity.EXTRA_USER_ID, recipient.getId() );
        Log.d( "REPORT", "UID: " + recipient.getId() );
        startActivityForResult( reportActivity, ReportDialog.REPORT_CODE );
    }

    public void reportJoint( User recipient, JointModel jointModel ) {
        Intent reportActivity = new Intent( this, ReportActivity.class );
        reportActivity.putExtra( ReportActivity.EXTRA_USER_ID, recipient.getId() );
        reportActivity.putExtra( ReportActivity.EXTRA_JOINT_ID, jointModel.getId() );
        Log.d( "REPORT", "User UID: " + recipient.getId() );
        Log.d( "REPORT", "Joint UID: " + jointModel.getId() );
        // A separate request code from the one in report, so a result handler can tell a joint
        // report from a user report.
        startActivityForResult( reportActivity, ReportActivity.REPORT_JOINT_CODE );
    }

    public void showConnections() {
        // The analytics event is logged before ConnectionActivity is launched.
        FlurryAgent.logEvent( "View Connections" );
        Intent connectionsIntent = new Intent( this, ConnectionActivity.class );
        startActivity( connectionsIntent );
    }

    public void shownewConnections() {
        // Unlike showConnections, this stays in this activity and swaps BuddiesFragment into the
        // container.
        Fragment fragment = new BuddiesFragment();
        getSupportFragmentManager().beginTransaction().replace( R.id.container, fragment, BuddiesFragment.TAG ).commit();
        changeStatusBarColor( R.color.darker_blue );
    }

    public void loadUserProfile( final User user ) {
        Intent intent = new Intent( this, ConnectionDetailActivity.class );
        // Passed under the literal key "user"; this putExtra overload compiles only because User
        // is Serializable or Parcelable.
        intent.putExtra( "user", user );
        startActivity( intent );
    }

    public void openNewJointForm( User user ) {
        Intent intent = new Intent( this, NewJointActivity.class );
        intent.putExtra( NewJointActivity.USER, user );
        // The form's result returns under NEW_JOINT_REQUEST (420).
        startActivityForResult( intent, NEW_JOINT_REQUEST );
    }

    public void performJointSearch( String query ) {
        Intent searchIntent = new Intent( this, JointSearchActivity.class );
        // ACTION_SEARCH with the text under SearchManager.QUERY matches the standard Android
        // search intent shape.
        searchIntent.setAction( Intent.ACTION_SEARCH );
        searchIntent.putExtra( SearchManager.QUERY, query );
        startActivity( searchIntent );
    }

    public void viewMyJoints() {
        Intent myJointsIntent = new Intent( this, JointSearchActivity.class );
        // Same target activity, told apart by its custom action instead of a query.
        myJointsIntent.setAction( JointSearchActivity.MY_JOINTS_ACTION );
        startActivity( myJointsIntent );
    }

    public void viewMyFollowers() {
        Intent suppliersIntent = new Intent( this, SuppliersActivity.class );
        startActivity( suppliersIntent );
    }

    public void signOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( R.string.sign_out_text );
        builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int i ) {
                // The logout call takes its Cookie header from the stored user when it is made,
                // so it goes first. Local user data and the server registration flag are cleared
                // right after it, whatever its result. Only success opens the login screen and
                // finishes this one.
                ApiClient.getClient().logout( new BaseCallback() {
                    @Override
                    public void success( JsonElement jsonElement, Response response ) {
                        Intent loginIntent = new Intent( BaseHighThereFragmentActivity.this, LoginActivity.class );
                        startActivity( loginIntent );
                        finish();
                    }
                } );
                UserHelper.clearCurrentConnectionList();
                UserHelper.clearCurrentUser();
                GCMPrefs.saveServerRegistrationId( false );
            }
        } );

        // A null listener only dismisses the dialog, leaving the user signed in.
        builder.setNegativeButton( R.string.no, null );
        builder.show();
    }

    public void store() {
        Intent storeIntent = new Intent( this, WebViewActivity.class );
        storeIntent.putExtra( WebViewActivity.EXTRA_URL, "http://shop.app.example/" );
        startActivity( storeIntent );
    }

    public void help() {
        // SENDTO with a mailto: URI limits the chooser to mail apps; Intent.setData clears the
        // type set just before it, so only the URI decides which apps match.
        Intent intent = new Intent( Intent.ACTION_SENDTO );
        intent.setType( "message/rfc822" );
        intent.setData( Uri.parse( "mailto:hello@app.example" ) );
        intent.putExtra( Intent.EXTRA_SUBJECT, "Android Question" );
        intent.putExtra( Intent.EXTRA_TEXT, "HighThere! - my question is..." );
        startActivity( Intent.createChooser( intent, getString( R.string.contact_support ) ) );
    }

    public void onShare() {
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        // ACTION_SEND with text/plain offers the invite to any app that accepts plain text, and
        // the chooser asks the user to pick one each time.
        intent.putExtra( Intent.EXTRA_TEXT, "You have been invited to join High There!\n" + "Download for Android: " +
                "\nhttps://link.app.example/android or Download for iOS: " +
                "\nhttps://link.app.example/ios" );
        intent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.highthere ) );
        startActivity( Intent.createChooser( intent, getString( R.string.share ) ) );
    }

    /**
     * Sets the status bar color. It takes a color resource id, not a color value. Below API 21 it
     * does nothing.
     */
    private void changeStatusBarColor( int colorResId ) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // These will only execute on 5.0 or above
            Window window = getWindow();
            // The color set below has no visible effect while the status bar is translucent, so
            // that flag is cleared first.
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            // The window must draw the system bar backgrounds itself for setStatusBarColor to take
            // effect.
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            // getColor resolves the resource id to the ARGB value the window needs.
            window.setStatusBarColor( getResources().getColor( colorResId ) );
        }
    }

    private void gcmRegister() {
        // An empty stored id means the device has no registration yet, so the server flag is reset
        // and a new id is fetched; a stored id the server has not confirmed is posted again.
        // getRegistrationId must not return null here.
        mGcm = GoogleCloudMessaging.getInstance( this );
        mRegId = GCMPrefs.getRegistrationId();
        if ( mRegId.isEmpty() ) {
            GCMPrefs.saveServerRegistrationId( false );
            registerInBackground();
        } else if ( !GCMPrefs.isServerRegistrationID() ) {
            postRegId();
        }
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground( Void... params ) {
                // doInBackground runs off the main thread, which register() needs because it
                // blocks on the network.
                String msg;
                try {
                    if ( mGcm == null ) {
                        mGcm = GoogleCloudMessaging.getInstance( BaseHighThereFragmentActivity.this );
                    }
                    // On success the id is posted, then stored. An IOException skips both, so the
                    // stored id stays empty and the next gcmRegister call tries again.
                    mRegId = mGcm.register( "YOUR_GCM_SENDER_ID" );
                    msg = "Device registered, registration ID=" + mRegId;
                    // Send regId
                    postRegId();
                    //Store regId
                    GCMPrefs.saveRegistrationId( mRegId );
                } catch ( IOException ex ) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;

            }

            @Override
            protected void onPostExecute( String msg ) {
                // onPostExecute runs on the main thread and only logs the result string.
                Log.d( "GCM", msg );
            }
        }.execute();
    }

    private void postRegId() {
        // The server flag becomes true only after a success, so gcmRegister posts the stored id
        // again for as long as it stays false.
        ApiClient.getClient().sendRegId( mRegId, new Callback<JsonElement>() {
            @Override
            public void success( JsonElement jsonElement, Response response ) {
                // We have completed the registration successfully
                GCMPrefs.saveServerRegistrationId( true );
            }

            @Override
            public void failure( RetrofitError error ) {
                // Something went wrong
                GCMPrefs.saveServerRegistrationId( false );
            }
        } );
    }

    public void showPrivacy() {
        Intent intent = new Intent( this, WebViewActivity.class );
        intent.putExtra( WebViewActivity.EXTRA_URL, "http://www.app.example/privacy" );
        startActivity( intent );
    }

    public void showTerms() {
        Intent intent = new Intent( this, WebViewActivity.class );
        intent.putExtra( WebViewActivity.EXTRA_URL, "http://www.app.example/terms" );
        startActivity( intent );
    }

    public void showBlog() {
        Intent intent = new Intent( this, WebViewActivity.class );
        intent.putExtra( WebViewActivity.EXTRA_URL, "http://blog.app.example" );
        startActivity( intent );
    }

    public void showFacebook() {
        Intent intent = new Intent( this, WebViewActivity.class );
        intent.putExtra( WebViewActivity.EXTRA_URL, "http://www.facebook.com/ExampleApp" );
        startActivity( intent );
    }

    public void showTwitter() {
        Intent intent = new Intent( this, WebViewActivity.class );
        intent.putExtra( WebViewActivity.EXTRA_URL, "http://twitter.com/ExampleApp" );
        startActivity( intent );
    }

    public void showInstagram() {
        Intent intent = new Intent( this, WebViewActivity.class );
        intent.putExtra( WebViewActivity.EXTRA_URL, "http://instagram.com/exampleapp" );
        startActivity( intent );
    }
}
