/*
 * Hosts the signed-in user's main screen. A navigation drawer switches between fragments, and the
 * activity answers their listener callbacks for meeting, connecting, skipping, rewinding,
 * reporting, posting joints and saving the profile. On creation it picks the first screen from a
 * push-notification extra or from the user's status, asks for location permission and registers
 * the device for push messages. Each resume re-registers a local broadcast receiver and refreshes
 * both the user record and the first connections page; the report flow and the drawer badge later
 * read mConnections and mUnreadCount, which those server callbacks fill. Location tracking starts
 * once permission and providers check out, stops in onStop and restarts on later resumes, while
 * child activity results return through onActivityResult keyed by request code.
 */
package com.solrelix.highthere.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.DrawerAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.BirthdayFragment;
import com.solrelix.highthere.fragments.BuddiesFragment;
import com.solrelix.highthere.fragments.ChatFragment;
import com.solrelix.highthere.fragments.ConnectionProfileFragment;
import com.solrelix.highthere.fragments.ConnectionsFragment;
import com.solrelix.highthere.fragments.DailyJointsFragment;
import com.solrelix.highthere.fragments.EditPicturesFragment;
import com.solrelix.highthere.fragments.JointsListFragment;
import com.solrelix.highthere.fragments.MeetPeopleFragment;
import com.solrelix.highthere.fragments.MyProfileFragment;
import com.solrelix.highthere.gcm.RegistrationIntentService;
import com.solrelix.highthere.listeners.DrawerToggleListener;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.listeners.ProfilePictureListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.DrawerItem;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.RewindStack;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.ApplicationData;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HTPermisionManager;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.utils.LocationTracker;
import com.solrelix.highthere.utils.ReloadCallback;
import com.solrelix.highthere.utils.UserAESCallback;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.ReportDialog;
import com.solrelix.highthere.views.StyleableTextView;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the listener interfaces of its fragments, so fragments reach this activity for
 * actions that touch the server or the fragment stack. The NavigationView and AdapterView
 * listeners route drawer picks to the same show methods.
 */
public class ProfileActivity extends BaseHighThereFragmentActivity implements
        ProfilePictureListener, DrawerToggleListener, HighThereListener,
        NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener
        , DailyJointsFragment.DailyJointFragmentListener
        , BuddiesFragment.BuddiesFragmentListener {

    public static final String TAG = "ProfileActivity";

    /**
     * Passed as the only constructor argument of mRewindStack below.
     */
    private static final int REWIND_STACK_SIZE = 3;

    /**
     * Action of the global broadcast sent after each successful connections load, so listeners
     * know to read getConnectionList() again.
     */
    public static final String CONNECTIONS_LIST_UPDATED = "CONNECTIONS_LIST_UPDATED";

    /**
     * Connections from the connections loads: a page of 1 or lower replaces the list and later
     * pages append to it. Null until updateConnectionsList first runs; onReport, showReportDialog
     * and checkAndRemoveReportedConnection treat null as having no connections.
     */
    private List<Connection> mConnections;

    /**
     * Total connection count from the server, updated only when a response carries total_count.
     */
    public int mTotalCount;
    /**
     * Drives the drawer badge and is returned by getPendingConnections. Both updateUserInfo and
     * ConnectionsCallBack write it, so whichever response arrives last wins.
     */
    private int mUnreadCount;
    private ListView mDrawerList;
    private ArrayList<DrawerItem> mDrawerItems;
    private DrawerAdapter mAdapter;
    private DrawerLayout mDrawerLayout;
    private int mPendingConnectionsCounter = -1;
    /**
     * Created on the first tracking start and then reused, so onStopTrackingLocation removes the
     * same instance that was registered.
     */
    private LocationListener mLocationListener;
    /**
     * Receivers registered through the overridden registerReceiver, kept so onStop can unregister
     * them. The LocalBroadcastManager receiver never passes through that method and is not in this
     * set.
     */
    private Set<BroadcastReceiver> mReceivers;

    /**
     * Users skipped in Meet People. onSkip and updateStack push onto it and onRewind pops from it.
     */
    private RewindStack<User> mRewindStack = new RewindStack<>(REWIND_STACK_SIZE);
    /**
     * True right after a rewind, so the next skip, which is of the user just brought back, does
     * not push that user a second time. Example: skipping A pushes A; a rewind pops A and sets
     * this to true; skipping A again pushes nothing and resets it to false.
     */
    private boolean mRewinded = false;

    //views related to advertisement
    private TextView adTextView;
    private ImageView adImageView;

    private NavigationView mDrawer;

    /**
     * Dialog for the last user passed to onReport; every report replaces it.
     */
    private ReportDialog mReportDialog;

    /**
     * False until the first onResume. It lets that first resume skip restarting tracking, since
     * onCreate has just gone through locationRequestPermision.
     */
    private boolean resumeHasRun=false;
    //registration for push notifs
    BroadcastReceiver mRegisterBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity_new);


        // A push notification can open the activity with a GCM extra naming the screen. Any value
        // other than the two checked here shows no screen.
        if (getIntent().hasExtra("GCM")) {
            if (getIntent().getStringExtra("GCM").equals("connection")) {
                shownewConnections();
            } else if (getIntent().getStringExtra("GCM").equals("joint_comment")) {
                showJoints();
            }
        } else {
            // Only on a fresh start; on recreation the fragment manager restores the previous
            // fragments, so no first screen is picked.
            if (savedInstanceState == null) {
                User loggedUser = UserHelper.getCurrentUser();
                // A user with no status yet goes to the status screen first; anyone else goes
                // straight to Meet People.
                if (!TextUtils.isEmpty(loggedUser.getStatus())) {
                    showMeetPeople(false);
                } else {
                    showStatusScreen();
                }
            }
        }

        initView();

        // Either starts tracking now or begins the permission or NoLocationActivity flow, whose
        // result comes back into this method.
        locationRequestPermision();

        //refreshes the user info on local refresh broadcasts
        Log.d(TAG,"b4 the receiver");
        // Registered and unregistered with LocalBroadcastManager in onResume and onPause.
        // REGISTER_COMPLETE is also in that filter, but only the two refresh actions reload the
        // user.
        mRegisterBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,"Intent: " + intent.toString());
                if (intent.getAction().equals(GCMPrefs.REFRESH_BUDDIES) || intent.getAction().equals(GCMPrefs.REFRESH_REQUEST)) {
                    updateUserInfo();
                }
            }
        };
        Log.d(TAG,"b4 calling the service");
        // Runs on every creation; gcmRegister decides from the stored state whether anything needs
        // doing.
        gcmRegister();
    }

    /**
     * Called from every onResume after the first. Unlike locationRequestPermision it never
     * prompts; it only restarts tracking when permission is already held.
     */
    private void resumeLocationTracking(){

        HTPermisionManager htp=new HTPermisionManager();
        if(htp.hasPermission(HTPermisionManager.Permission.LOCATION.perm, this)){
            onStartTrackingLocation();
        }

    }

    /**
     * Three outcomes. If permission is held, tracking starts. If the permission may still be asked
     * for, the system dialog appears with LOCATION_PERMISSION_REQUEST and is answered in
     * onRequestPermissionsResult. Otherwise NoLocationActivity opens with request code 1234, and
     * an OK result from it calls this method again through onActivityResult.
     */
    private void locationRequestPermision(){
        HTPermisionManager htp=new HTPermisionManager();
        if(!htp.hasPermission(HTPermisionManager.Permission.LOCATION.perm, this)){
            if(htp.shouldWeAsk(HTPermisionManager.Permission.LOCATION.perm)){
                htp.askForSinglePermission(this, HTPermisionManager.Permission.LOCATION.perm, HTPermisionManager.LOCATION_PERMISSION_REQUEST);
            }else{
                Log.i(TAG, "locationRequestPermision: here again?");
                Intent locationPropt=new Intent(this, NoLocationActivity.class);
                startActivityForResult(locationPropt, 1234);
            }
        }else{
            onStartTrackingLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When EditPicturesFragment is present it receives every permission result and the
        // location branch below does not run, so tracking then waits for a later resume.
        EditPicturesFragment frag=(EditPicturesFragment) getSupportFragmentManager().findFragmentByTag(EditPicturesFragment.TAG);

        if(frag !=null){
            frag.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }else{
            boolean allPermisionsGranted=false;

            switch(requestCode){
                case HTPermisionManager.LOCATION_PERMISSION_REQUEST:
                    // An empty grantResults array, which is what an interrupted request returns,
                    // counts as denied.
                    allPermisionsGranted=grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED;
                    if(allPermisionsGranted){
                        onStartTrackingLocation();
                    }
                    break;
            }
        }

    }

    /**
     * The drawer listener has empty bodies; drawer picks are handled through the NavigationView
     * listener set just above.
     */
    private void initView() {
        mDrawer =(NavigationView) findViewById(R.id.main_drawer);
        mDrawer.setNavigationItemSelectedListener(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });


    }


    ////////////////////////////////////
    // GCM Registrar
    ///////////////////////////////////
    private void gcmRegister() {
        // Three states. With no local id, the server flag is cleared and RegistrationIntentService
        // starts. With a local id the server has already acknowledged, nothing happens. With a
        // local id not yet acknowledged, the id is posted and the flag follows the outcome, so the
        // next creation retries after a failure.
        String mRegId = GCMPrefs.getRegistrationId();
        if (mRegId.isEmpty()) {
            GCMPrefs.saveServerRegistrationId(false);
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
            Log.d("GCM", "Device Registering");
        } else if(GCMPrefs.isServerRegistrationID()){
            Log.d("GCM", "RegID already registered");
        }else{
            Log.d("GCM", "Device registered: posting reg");

            ApiClient.getClient().sendRegId(mRegId, new retrofit.Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonObject, Response response) {
                    Log.d("GCM", "RegId successfully sent to server!");
                    GCMPrefs.saveServerRegistrationId(true);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("GCM", "Could not send RegId to server.");
                    GCMPrefs.saveServerRegistrationId(false);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same routing as onCreate, for a notification intent delivered while this activity
        // already exists; an intent without the extra changes nothing.
        if (intent.hasExtra("GCM")) {
            if (intent.getStringExtra("GCM").equals("connection")) {
                shownewConnections();
            } else if (intent.getStringExtra("GCM").equals("joint_comment")) {
                showJoints();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GCMPrefs.REFRESH_BUDDIES);
        intentFilter.addAction(GCMPrefs.REFRESH_REQUEST);
        intentFilter.addAction(GCMPrefs.REGISTER_COMPLETE);
        // Registered on every resume and removed on every pause, so refresh broadcasts are handled
        // only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegisterBroadcast, intentFilter);
        // Fetches the user again on every resume so that the badge counts reflect changes made
        // elsewhere.
        updateUserInfo();
        // So are the connections that onReport and a completed report look through.
        updateConnectionsList(1, 20, 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The first resume only sets the flag; later ones restart the tracking that onStop
        // removed.
        if(!resumeHasRun){
            resumeHasRun=true;
        }else{
            resumeLocationTracking();
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegisterBroadcast);
        super.onPause();
    }

    /**
     * Two async steps. getKey fetches the AES key, and only when onKeyReady reports true is the
     * user requested with getAppResult(); a false result sends no request and changes no UI. The
     * listener is set before getKey runs because getKey is what leads to onKeyReady.
     */
    public void updateUserInfo() {
        final HighThereAES highThereAES=new HighThereAES();
        UserAESCallback callBack=new UserAESCallback(){
            @Override
            public void success(User user, Response response) {
                super.success(user, response);
                // Stored for the drawer badge and for getPendingConnections.
                mUnreadCount = user.getUnreadCount();
                //decrypt user
                try {
                    // A decryption failure is only logged; the counts and id below are still
                    // saved.
                    getHighThereAES().decryptSingleUser(user);
                }catch (GeneralSecurityException e){
                    e.printStackTrace();
                }

                UserHelper.saveUnreadHTCountUser(user.getUnread_hitheres());
                UserHelper.saveUnreadConvCountUser(user.getUnread_conversations());
                UserHelper.saveCurrentUserId(user.getId());

                if(mDrawer!=null){
                    StyleableTextView counterText = null;
                    // Expects the second drawer menu item to carry an action view holding the
                    // counter. A count of 0 hides the counter with INVISIBLE, so its space in the
                    // layout is kept.
                    counterText=(StyleableTextView) mDrawer.getMenu().getItem(1).getActionView().findViewById(R.id.tv_connection_counter);
                    if(mUnreadCount>0){
                        counterText.setVisibility(View.VISIBLE);
                        counterText.setText(String.valueOf(mUnreadCount));
                    }else{
                        counterText.setVisibility(View.INVISIBLE);
                    }
                }

                // Only the first fragment found, in the order Buddies, Meet People, Daily Joints,
                // My Profile, is told to refresh; the search stops at the first match.
                FragmentManager fm = getSupportFragmentManager();
                BuddiesFragment frag =(BuddiesFragment) fm.findFragmentByTag(BuddiesFragment.TAG);

                if(frag!=null){
                    frag.testUpdate();
                }else{
                    MeetPeopleFragment meetFrag =(MeetPeopleFragment) fm.findFragmentByTag(MeetPeopleFragment.TAG);
                    if(meetFrag!=null){
                        meetFrag.updateBadgeCounter();
                    }else{
                        DailyJointsFragment jointFrag =(DailyJointsFragment) fm.findFragmentByTag(DailyJointsFragment.TAG);
                        if(jointFrag!=null) {
                            jointFrag.updateBadgeCounter();
                        }else{
                            MyProfileFragment profileFrag=(MyProfileFragment)fm.findFragmentByTag(MyProfileFragment.TAG);
                            if(profileFrag!=null){
                                profileFrag.updateBadgeCounter();
                            }
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }
        };

        // The callback gets the same HighThereAES instance that fetched the key, and success reads
        // it back through getHighThereAES() to decrypt the user.
        callBack.setHighThereAES(highThereAES);

        highThereAES.setmAESListener(new HighThereAES.AESListener(){
            @Override
            public void onKeyReady(boolean ready) {
                if(ready){
                    ApiClient.getClient().getUserAsync(highThereAES.getAppResult(), callBack);
                }
            }
        });
        highThereAES.getKey();
    }


    public void loadUserProfile(User user, boolean connected) {
        Intent intent=new Intent(this,ConnectionDetailActivity.class);
        // fromSearch is filled from the connected flag exactly as the caller passed it.
        intent.putExtra("user", user);
        intent.putExtra("fromSearch",connected);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        // Stops location updates, then unregisters every recorded receiver.
        // super.unregisterReceiver is called directly because the overridden version removes from
        // mReceivers, which would modify the set while the iterator walks it; the set is cleared
        // once afterwards.
        onStopTrackingLocation();
        if (mReceivers != null) {
            Iterator<BroadcastReceiver> it = mReceivers.iterator();
            while (it.hasNext()) {
                super.unregisterReceiver(it.next());
            }
            mReceivers.clear();
        }
        super.onStop();
    }

    @Override
    public void onProfilePictureClick() {
        // Does nothing unless My Profile is present.
        MyProfileFragment frag = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag(MyProfileFragment.TAG);
        if (frag != null) {
            frag.editProfilePic();
        }
    }

    @Override
    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void saveProfile() {

        // Sends the locally stored current user, so callers must have saved their edits into
        // UserHelper first. Latitude and longitude are encrypted with the freshly fetched key
        // before the request goes out.
        final User user = UserHelper.getCurrentUser();
        final HighThereAES highThereAES=new HighThereAES();

        AESCallBack aesCallBack=new AESCallBack(){
            @Override
            public void success(JsonElement jsonElement, Response response) {
                super.success(jsonElement, response);
                Log.d(TAG, "success: "+ jsonElement.toString());

                // On success the screen goes back through onBackPressed, which closes an open
                // drawer instead of popping if the drawer happens to be open.
                Toast.makeText(ProfileActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
                HighTherePrefs.setProfileChanged(true);
                onBackPressed();
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }
        };

        aesCallBack.setHighThereAES(highThereAES);

        highThereAES.setmAESListener(new HighThereAES.AESListener(){
            @Override
            public void onKeyReady(boolean ready) {
                if(ready){
                    Map <String,String> latlng=new HashMap<>();
                    latlng.put(HighThereAES.LATITUDE,user.getLatitude());
                    latlng.put(HighThereAES.LONGITUDE,user.getLongitude());
                    try{
                        // If encryption fails, the request is never sent; the error reaches the
                        // callback's failure path as an unexpected RetrofitError instead.
                        latlng=highThereAES.encryptLatLgn(latlng);
                    }catch (GeneralSecurityException e){
                        e.printStackTrace();
                        aesCallBack.failure(RetrofitError.unexpectedError(null, e));
                        return;
                    }
                    String elat=latlng.get(HighThereAES.LATITUDE);
                    String elng=latlng.get(HighThereAES.LONGITUDE);
                    Log.i(TAG, "onKeyReady: lat: "+elat);
                    Log.i(TAG, "onKeyReady: lng: "+elng);

                    ApiClient.getClient().updateProfileWithName(
                            user.getFirst_name(), user.getLast_name(), user.getEnergy_level(),
                            user.getIngestion_method(),user.getInterests(),
                            user.getStatus(),
                            elat,
                            elng,
                            user.getMy_story(),
                            user.getBirth_date(),highThereAES.getAppResult(),aesCallBack);
                }
            }
        });
        highThereAES.getKey();
    }

    @Override
    public void onConnect(User connection) {
        // A null user is ignored. Connecting clears mRewinded and pushes nothing onto the rewind
        // stack, so a connected user cannot be rewound.
        if (connection != null) {
            Log.d("CONNECT WITH", connection.getFirst_name());
            FlurryAgent.logEvent("Connect");
            ApiClient.getClient().meetConnect(connection.getId(), new MeetCallback());
            mRewinded = false;
        }
    }

    @Override
    public void onSkip(User connection) {
        if (connection != null) {
            Log.d("SKIP", connection.getFirst_name());
            FlurryAgent.logEvent("Skip");
            ApiClient.getClient().meetSkip(connection.getId(), new MeetCallback());

            // The user is pushed unless this skip is of the user just rewound; see mRewinded.
            if (!mRewinded) {
                mRewindStack.push(connection);
            }
            mRewinded = false;
        }
    }

    /**
     * Pushes unconditionally, unlike onSkip, and refreshes the rewind button if Meet People is
     * present.
     */
    public void updateStack(User connection) {
        mRewindStack.push(connection);

        MeetPeopleFragment frag = (MeetPeopleFragment)
                getSupportFragmentManager().findFragmentByTag(MeetPeopleFragment.TAG);
        if (frag != null) {
            frag.updateRewindButton(!mRewindStack.isEmpty());
        }
    }


    @Override
    public void onRewind() {
        //Get latest user from rewind stack
        List<User> connectionsList = UserHelper.getCurrentConnectionList();
        User rewindConnection = null;
        // Pops the most recent skip and inserts it at index 0 of the saved connection list. The
        // rewind button is kept in step with !mRewindStack.isEmpty(), the state this method relies
        // on.
        rewindConnection = mRewindStack.pop();

        //add latest user to current interest list
        connectionsList.add(0, rewindConnection);
        UserHelper.saveCurrentConnectionList(connectionsList);

        MeetPeopleFragment frag = (MeetPeopleFragment)
                getSupportFragmentManager().findFragmentByTag(MeetPeopleFragment.TAG);
        // Without Meet People present, the screen is opened fresh; otherwise the existing fragment
        // is handed the updated list directly.
        if (frag == null) {
            showMeetPeople(false);
        } else {
            frag.updateLayout(connectionsList);
            frag.updateRewindButton(!mRewindStack.isEmpty());
        }
        // Set last, so the following onSkip of this same user does not push the user again.
        mRewinded = true;
    }

    @Override
    public void onFirstConnect(final User connection) {
        // Asks for confirmation before the first connect. Only OK calls onConnect; cancel does
        // nothing.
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

    @Override
    public void onReport(User user, boolean userProfile) {
        // A dialog for this user: the report it starts carries the user's id.
        mReportDialog = new ReportDialog(this, user);
        // From a profile page, the full report dialog is shown. Elsewhere, a user with an open
        // chat gets a confirmation first, and any other user is reported straight away.
        if(userProfile) {
            showReportDialog(user);
            Log.d(TAG, "True: " + user.getId());
        } else {
            Log.d(TAG, "False: " + user.getId());
            boolean userConnected = false;
            if(mConnections != null) {
                // A user counts as connected only when mConnections holds a chat connection whose
                // recipient id equals theirs; pending or non-chat connections do not count, and an
                // unloaded list gives false.
                for (int i = 0; i < mConnections.size(); i++) {
                    if(mConnections.get(i).isChat() &&
                            (mConnections.get(i).getRecipient().getId() == user.getId())) {
                        userConnected = true;
                        break;
                    }
                }
            }

            if(userConnected) {

                mReportDialog.showReportConfirmationDialog();
            } else {
                report(user);
            }
        }
    }

    /**
     * Uses the same connected test as onReport and hands the result to mReportDialog.show.
     */
    private void showReportDialog(User user) {
        boolean userConnected = false;
        if(mConnections != null) {
            for (int i = 0; i < mConnections.size(); i++) {
                if(mConnections.get(i).isChat() &&
                        (mConnections.get(i).getRecipient().getId() == user.getId())) {
                    userConnected = true;
                    break;
                }
            }
        }

        mReportDialog.show(userConnected);
    }

    /**
     * Both the GPS and network providers must be on. If either is off, NoLocationActivity opens
     * with enable set and request code 1223, and this returns false; for example, GPS on with
     * network off gives false and opens the screen. An exception from isProviderEnabled leaves
     * that provider counted as off.
     */
    private boolean checkProvider(){
        boolean enabled=true;
        LocationManager lm = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //do nothing
        }

        try {
            network_enabled = lm
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            //do nothing
        }

        Log.i(TAG, "checkProvider: "+gps_enabled+" "+network_enabled);
        if (!gps_enabled || !network_enabled) {
            Intent intent=new Intent(this,NoLocationActivity.class);
            intent.putExtra("enable",true);
            startActivityForResult(intent,1223);
            enabled=false;
        }
        return enabled;
    }

    public void onStartTrackingLocation() {
        Log.d("LOCATION", "STARTED TRACKING");
        // Nothing is registered when checkProvider fails. An OK return from the provider screen
        // only reruns the check, so tracking then resumes on a later onResume.
        if(checkProvider()) {

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Coarse, low-power criteria. getBestProvider with enabledOnly set to true returns
            // only an enabled provider, or null when none matches, which falls into the dialog
            // branch.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            if (mLocationListener == null) {
                mLocationListener = new LocationTracker();
            }

            String provider = lm.getBestProvider(criteria, true);

            if (TextUtils.isEmpty(provider)) {
                Log.d("LOCATION", "Location providers disabled.");
                DialogUtils.createCheckLocationServicesDialog(this).show();
            } else {
                Log.d("LOCATION", "Started tracking location.");
                try {
                    // Minimum interval of 5 * 60 * 1000 = 300000 ms (five minutes) and minimum
                    // distance of 50 m between updates. A SecurityException is only logged.
                    lm.requestLocationUpdates(provider, 5 * 60 * 1000, 50, mLocationListener);
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void onStopTrackingLocation() {
        Log.d("LOCATION", "STOPPED TRACKING");
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Skipped when tracking never started, since the listener is created only in
        // onStartTrackingLocation.
        if (lm != null && mLocationListener != null) {
            try {
                lm.removeUpdates(mLocationListener);
            }catch (SecurityException e){
                //do nothing
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch below runs only for RESULT_OK; cancelled results, including those from the
        // location screens, are ignored.
        if (resultCode == RESULT_OK) {
            // After a successful report, the reported connection is passed or deleted, Meet People
            // moves to its next user, and an open chat or connection profile is popped. Closing
            // the profile also makes sure Meet People is showing.
            if (requestCode == ReportDialog.REPORT_CODE) {
                checkAndRemoveReportedConnection(data);

                MeetPeopleFragment frag =(MeetPeopleFragment) getSupportFragmentManager()
                        .findFragmentByTag(MeetPeopleFragment.TAG);
                if (frag != null) {
                    frag.loadNextConnection();
                }

                ChatFragment fragment = (ChatFragment) getSupportFragmentManager()
                        .findFragmentByTag(ChatFragment.TAG);
                if (fragment != null) {
                    onBackPressed();
                }

                ConnectionProfileFragment profileFrag = (ConnectionProfileFragment)
                        getSupportFragmentManager()
                        .findFragmentByTag(ConnectionProfileFragment.TAG);
                if (profileFrag != null) {
                    onBackPressed();
                    MeetPeopleFragment frag1 =(MeetPeopleFragment) getSupportFragmentManager()
                            .findFragmentByTag(MeetPeopleFragment.TAG);
                    if (frag1 == null) {
                        showMeetPeople(true);
                    } else {
                        frag1.loadNextConnection();
                    }
                }
            }
            if(requestCode == ReportActivity.REPORT_JOINT_CODE){
                Log.d("joint", "joint reported");
            }
            if(requestCode == NEW_JOINT_REQUEST){
                checkAndAddNewJoint(data);
            }
            // Results with request code 41 go to EditPicturesFragment, and only while it is
            // attached and not being removed.
            if(requestCode==41){
                Log.d("joint","video");
                Log.i(TAG, "onActivityResult: "+data.getDataString());
                EditPicturesFragment fragment =(EditPicturesFragment) getSupportFragmentManager().findFragmentByTag(EditPicturesFragment.TAG);
                if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                    fragment.onActivityResult(requestCode,resultCode,data);
                }
            }
            // Forwarded under the same attached and not-removing check, this time to Daily Joints.
            if(requestCode == JointsListFragment.UPDATE_JOINT_REQUEST) {
                DailyJointsFragment fragment = (DailyJointsFragment) getSupportFragmentManager()
                        .findFragmentByTag(DailyJointsFragment.TAG);
                if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                    fragment.onActivityResult(requestCode,resultCode,data);
                }
            }
            // NoLocationActivity, opened by locationRequestPermision, came back OK, so the
            // permission flow starts over.
            if(requestCode==1234){
                locationRequestPermision();
            }
            // Codes 112 and 1223 rerun only checkProvider; 1223 is the code checkProvider itself
            // uses.
            if(requestCode == 112 ||
                    requestCode==1223) {
                checkProvider();
            }
        }
    }

    /**
     * A joint is posted only while Daily Joints is present, and that fragment is refreshed after a
     * successful post.
     */
    private void checkAndAddNewJoint(Intent data){
        if(data == null || !data.hasExtra(NewJointActivity.NEW_JOINT))
            return;
        JointModel jointModel = (JointModel)data.getSerializableExtra
                (NewJointActivity.NEW_JOINT);
        DailyJointsFragment frag= (DailyJointsFragment) getSupportFragmentManager()
                .findFragmentByTag(DailyJointsFragment.TAG);

        if(frag != null){
            //send joint to api

            String body=jointModel.getBody();
            String imgUrl=jointModel.getImageUrl();
            String videoUrl=jointModel.getVideoUrl();
            String[] tags=jointModel.getTags();


            final List<Long> ids = jointModel.getConversation_ids();

            ApiClient.getClient().postDailyJoint(body, imgUrl, videoUrl,
                    tags, new retrofit.Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    Log.d("joint","joint posted: "+jsonElement.toString());

                    // The post counts only when the JSON success field is true. A missing joint_id
                    // leaves jointId at 0, and that 0 still goes into every mention message.
                    boolean success=jsonElement.getAsJsonObject().get("success").getAsBoolean();

                    Log.d("joint","success: "+success);
                    if(success) {
                        long jointId = 0;
                        if (jsonElement.getAsJsonObject().has("joint_id")) {
                            jointId = jsonElement.getAsJsonObject()
                                    .get("joint_id").getAsLong();
                        }
                        Log.d("joint", "jointId: " + jointId);

                        CharSequence messageText = JointHelper.setUpSpans(body, "#CE263061");
                        // Sends one mention message per conversation id in the joint, built from
                        // the current user's first name, the new joint id and the styled body.
                        // Each failure is only logged and does not stop the others.
                        for (int i = 0; i < ids.size(); i++) {
                            long cid = ids.get(i);
                            ApiClient.getClient().sendMessage(
                                    getString(R.string.mention_message_id, UserHelper.getCurrentUser().getFirst_name()
                                            , jointId, messageText),
                                    cid,
                                    new BaseCallback() {
                                        @Override
                                        public void success(JsonElement jsonObject, Response response) {
                                            Log.d("joint","mention sent: "+jsonObject.toString());
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            Log.d("joint","mention failed: "+error.toString());
                                        }
                                    }
                            );
                        }

                        // Reloads the daily joints once, right after starting the mention sends,
                        // without waiting for them to finish.
                        frag.getJointsForType(DailyJointsFragment.DAILY_JOINT_TYPE, true, false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("joint",error.toString());
                }
            });

        }
    }

    private void checkAndRemoveReportedConnection(Intent data) {
        // Needs both a loaded mConnections and an id extra. The loop below stops at the first
        // connection whose recipient matches.
        if (mConnections == null || data == null || !data.hasExtra(ReportActivity.EXTRA_USER_ID)) {
            return;
        }

        long userId = data.getLongExtra(ReportActivity.EXTRA_USER_ID, 0);

        for (int i = 0; i < mConnections.size(); i++) {
            Connection conn = mConnections.get(i);
            if (conn.getRecipient().getId() == userId ) {
                // A match that is neither chat nor pending is passed with meetPass. A chat or
                // pending match is deleted, and on success the matching refresh broadcast (buddies
                // for a chat, requests otherwise) reloads the user through mRegisterBroadcast, if
                // the activity is resumed.
                if(!conn.isChat() && !conn.isPending()) {
                    ApiClient.getClient().meetPass(conn.getRecipient_id(), new BaseCallback() {
                        @Override
                        public void success(JsonElement jsonElement, Response response) {
                            Log.d("REPORT", "Passed Reported Connection");
                        }
                    });
                } else {
                    ApiClient.getClient().deleteConnections(conn.getId(), new BaseCallback() {
                        @Override
                        public void success(JsonElement jsonElement, Response response) {
                            Log.d("REPORT", "Deleted Reported Connection");
                            LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(
                                    new Intent(conn.isChat() ? GCMPrefs.REFRESH_BUDDIES : GCMPrefs.REFRESH_REQUEST));
                        }
                    });
                }

                break;
            }
        }
    }


    public int getPendingConnections() {
        // Returns the last value of mUnreadCount set by updateUserInfo or ConnectionsCallBack.
        return mUnreadCount;
    }

    public List<Connection> getConnectionList() {
        return mConnections;
    }

    public void updateConnectionsList(int page, int limit, int connectionCode) {
        // Creates an empty list first, so readers see an empty list rather than null while the
        // request is in flight; the response is handled by ConnectionsCallBack.
        if(mConnections == null) {
            mConnections = new ArrayList<>();
        }
        // All of the user's connections; ConnectionsFragment filters them by tab.
        ApiClient.getClient().connections(page, limit, null, 0, new ConnectionsCallBack());
        switch (connectionCode) {
            default:
                break;
        }
    }

    @Override
    public void onShare() {
        super.onShare();
    }

    @Override
    public void manageToolBar() {

    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Creates the set on first use and records every receiver that passes through here, so
        // onStop can unregister it.
        if (mReceivers == null) {
            mReceivers = new HashSet<>();
        }
        mReceivers.add(receiver);
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Null receivers are ignored.
        if (receiver != null) {
            super.unregisterReceiver(receiver);
            mReceivers.remove(receiver);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press.
        if(!closeDrawer()) {
            FragmentManager fManager = getSupportFragmentManager();
            // With no back stack, this press leaves the activity, so the Flurry timed Close event
            // is ended first.
            if (fManager != null && fManager.getBackStackEntryCount() == 0) {
                FlurryAgent.endTimedEvent("Close");
            }


            if (fManager != null) {
                BirthdayFragment fragment = (BirthdayFragment) fManager
                        .findFragmentByTag(BirthdayFragment.TAG);
                if (fragment != null) {
                    // While Birthday is present, back works only once its input validates.
                    if (fragment.validateInput()) {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Returns true only when it actually closed an open drawer.
     */
    public boolean closeDrawer(){
        boolean toRet=false;
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            toRet=true;
        }
        return toRet;
    }


    /**
     * Shared by connect and skip. Success and failure alike move Meet People to its next user, or
     * open the screen if it is absent.
     */
    private class MeetCallback implements retrofit.Callback<JsonElement> {
        @Override
        public void success(JsonElement jsonObject, Response response) {
            MeetPeopleFragment frag = (MeetPeopleFragment)
                    getSupportFragmentManager().findFragmentByTag(MeetPeopleFragment.TAG);



            if (frag == null) {
                showMeetPeople(true);
            } else {
                frag.loadNextConnection();
            }

            // Only success refreshes the rewind button; failure leaves the button as it was.
            if (frag != null) {
                frag.updateRewindButton(!mRewindStack.isEmpty());
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.d("MEET","Connect/Skip Failed!");
            MeetPeopleFragment frag = (MeetPeopleFragment)
                    getSupportFragmentManager().findFragmentByTag(MeetPeopleFragment.TAG);



            if (frag == null) {
                showMeetPeople(true);
            } else {
                frag.loadNextConnection();
            }
        }
    }

    /*
        CONNECTIONS API CALLBACK
     */
    private class ConnectionsCallBack extends BaseCallback {
        @Override
        public void success(JsonElement json, Response response) {
            Gson gson = new Gson();

            try {
                // Expects an object holding a connections array and a page number. A response of
                // another shape makes a getAs call throw IllegalStateException, which is caught
                // below, and the list and counts keep whatever was set before the throw.
                JsonArray jArray = json.getAsJsonObject().get("connections").getAsJsonArray();
                List<Connection> connections = gson.fromJson(jArray, new TypeToken<List<Connection>>(){}.getType());
                int page = json.getAsJsonObject().get("page").getAsInt();

                Log.d("CONNECTIONS", "PAGE "+page+" : "+json.toString());

                // A page of 1 or lower replaces the list and later pages append. Example: page 1
                // with 20 items leaves 20; page 2 with 20 more makes 40. An append is dropped if
                // either list is null.
                if (page <= 1) {
                    mConnections = connections;
                } else {
                    if (mConnections != null && connections != null) {
                        mConnections.addAll(connections);
                    }
                }

                // The unread count comes from unread_count, falling back to unread_hitheres.
                if(json.getAsJsonObject().has("unread_count")){
                    mUnreadCount = json.getAsJsonObject().get("unread_count").getAsInt();
                }else{
                    mUnreadCount = json.getAsJsonObject().get("unread_hitheres").getAsInt();

                }

                if(json.getAsJsonObject().has("total_count")) {
                    mTotalCount = json.getAsJsonObject().get("total_count").getAsInt();
                }

                // Sent as a regular broadcast through the application context rather than
                // LocalBroadcastManager, so it reaches receivers registered with
                // Context.registerReceiver.
                Intent intent = new Intent();
                intent.setAction(CONNECTIONS_LIST_UPDATED);
                ApplicationData.getAppContext().sendBroadcast(intent);
            } catch(IllegalStateException e) {
                Log.e("CONNECTIONS","Error loading connections list");
            }

        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);

            // On failure a reload dialog appears; its reload acts only when ConnectionsFragment is
            // present, which then loads its own content.
            DialogUtils.createReloadDialog(ProfileActivity.this, R.string.reload_connection, new ReloadCallback() {
                @Override
                public void onReload() {
                    ConnectionsFragment frag = (ConnectionsFragment)
                            getSupportFragmentManager().findFragmentByTag(ConnectionsFragment.TAG);
                    if (frag != null) {
                        frag.loadContent(false);
                    }
                }
            }).show();
        }
    }

    /*DRAWER methods*/

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            case R.id.navigation_item_meet:
                showMeetPeople(false);
                break;
            case R.id.navigation_item_connection:
                shownewConnections();
                break;
            case R.id.navigation_item_daily_joints:
                showJoints();
                break;
            case R.id.navigation_item_profile:
                showMyProfile();
                break;
            case R.id.navigation_item_store:
                store();
                break;
            case R.id.navigation_item_notification:
                showSettings();
                break;
            case R.id.navigation_item_hopper:
                showHopper();
                break;
            case R.id.navigation_item_singout:
                signOut();
                break;
            case R.id.navigation_item_privacy:
                showPrivacy();
                break;
            case R.id.navigation_item_terms:
                showTerms();
                break;
            default:
                break;
        }
        // The drawer closes for every item, unknown ones included. Returning false tells
        // NavigationView not to show the tapped item as selected.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Maps ListView drawer positions to screens; position 0 and any other unlisted position
        // show a not-ready toast.
        switch (position) {
            case 1:
                showMeetPeople(false);
                break;
            case 2:
                showConnections();
                break;
            case 3:
                showJoints();
                break;
            case 4:
                showMyProfile();
                break;
            case 5:
                showSettings();
                break;
            case 6:
                showHopper();
                break;
            case 13:
                signOut();
                break;
            default:
                Toast.makeText(this, "Hey! this feature is not ready yet :)", Toast.LENGTH_SHORT).show();
                break;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /*
        FRAGMENTS LISTENERS METHODS
     */

    //DailyJointFragment
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onNewJoint() {
        // Opens the new-joint form for the stored current user. A result with NEW_JOINT_REQUEST is
        // handled by checkAndAddNewJoint.
        User user = UserHelper.getCurrentUser();
        openNewJointForm(user);
    }

    //BuddiesFragment
    @Override
    public void buddiesFragmentInteraction(Uri uri) {

    }
}
