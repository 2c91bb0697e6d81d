/*
 * Shows Hopper routes on a Google map, with a sliding bottom pane that lists the routes and the
 * current and upcoming stops. The first location fix loads the route list. RoutesAsync then makes
 * one route current in mRoute, draws its stops and a Directions API line, fills the pane and
 * subscribes to Pusher events for that route. setUpBottomSheet calls findDriver, which places the
 * driver marker and starts two scheduled polls: the driver's position every 12 seconds and a full
 * route refresh every 180 seconds. Each refresh passes through setUpBottomSheet again and so
 * restarts the polls while the route has a driver. Pusher events, a local refresh broadcast and
 * onResume also refresh mRoute, while onPause stops the polls and the Pusher connection.
 */
package com.solrelix.highthere.activities;

import android.animation.Animator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberix.slideuppane.SlideUpPane;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.HopperAdapter;
import com.solrelix.highthere.adapters.HopperInfoWindow;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.Route;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.ReloadCallback;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.StyleableTextView;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HopperActivity extends AppCompatActivity implements OnMapReadyCallback {

    public static final String TAG = HopperActivity.class.getName();
    /**
     * log writes to Logcat only while this flag is true, and it starts false, so every log call in
     * this class is silent unless the flag is set at runtime.
     */
    public static boolean IS_LOG = false;
    /**
     * Seconds between driver-position polls, used as both the first delay and the period; it is
     * longer than the 9000 ms marker glide in animateMarker, which leaves room for each glide to
     * finish before the next position arrives.
     */
    private static final int DRIVER_REFRESH_RATE = 12;
    /**
     * Seconds between full refreshes of mRoute by startHopperResumeUpdate, also used as the first
     * delay.
     */
    private static final int RESUME_REFRESH_RATE = 180; // 3 minutes
    SlideUpPane bottomSheet;
    View header;
    View legHolder, mapHolder;
    StyleableTextView titleTextView;
    StyleableTextView scheduleTextView;
    StyleableTextView statusTextView;
    StyleableTextView mRoutesButton;

    /**
     * The pane's single intermediate stop; stops[0] is also the half-open value that the animator
     * listener, adjustMapCamera and its onFinish compare getCurrentStop against, while 0.0 is
     * treated as closed.
     */
    float[] stops = {.45f};

    ProgressBar mProgressBar;
    /**
     * Set by the loading mode of setUpBottomSheet and cleared when a route with stops is filled
     * in; taps on the route list are ignored while it is set, so a second RoutesAsync is not
     * started during a load.
     */
    boolean isLoadingRoute;

    View upcomingHolder;
    TextView upcomingHeader;
    ImageView uRightStopImage;
    StyleableTextView uRightStop;

    StyleableTextView cRightStop;
    StyleableTextView legtStatus;
    StyleableTextView cTimeTravel;
    ImageView cRightStopImage;
    GoogleMap mGoogleMap;
    MapFragment mapFragment;
    ListView mListView;
    HopperAdapter mAdapter;

    Pusher mPusher;
    Channel mChannel;
    /**
     * Set by the first location fix, so that getHopperRoutes runs once from the location listener
     * rather than on every fix.
     */
    boolean isMyLocationReady;
    /**
     * Latest user position, passed to Route.getBounds for each camera framing and used by the
     * location menu item; null until the first fix.
     */
    LatLng mMyLocation;
    /**
     * Placed by findDriver and moved by DriverLocationCallback through animateMarker; findDriver
     * treats a non-null marker as the sign that driver polling may be running.
     */
    Marker mDriverMarker;
    Toolbar mToolbar;
    AppBarLayout mToolbarLayout;

    // Routes
    List<Route> mRoutes;
    /**
     * The route currently drawn and shown in the pane; Pusher events, the refresh broadcast, the
     * resume poll and onResume all refresh this one route.
     */
    Route mRoute;
    /**
     * Driver-position poll; null means no poll is scheduled, which onResume reads as the cue to
     * refresh mRoute.
     */
    private ScheduledExecutorService mExecutorService;
    /**
     * Route refresh poll; it is shut down and replaced every time findDriver runs.
     */
    private ScheduledExecutorService mResumeExecutorService;
    /**
     * Created lazily by getCallback and shared by every driver-position poll.
     */
    retrofit.Callback mCallback;

    /**
     * Called from the main thread, listeners, network callbacks and doInBackground alike; it only
     * logs when IS_LOG is true.
     */
    public static void log(String message) {
        if (IS_LOG) {
            Log.d(TAG, message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hopper);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("The Hopper");

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbarLayout = (AppBarLayout) findViewById(R.id.toolbar_layout);
        mapHolder = findViewById(R.id.content_panel);
        legHolder = findViewById(R.id.legs_container);
        bottomSheet = (SlideUpPane) findViewById(R.id.pane);
        // Registers stops[0] as the pane's half-open position, which the header, the routes button
        // and the listener below rely on.
        bottomSheet.setIntermediateStops(stops);

        bottomSheet.slideClosed();
        bottomSheet.setAnimatorListener(listener);

        header = findViewById(R.id.bootom_sheet_header);
        // Tapping the header toggles the pane between closed and the half-open stop.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("on Header press and open?");
                if (bottomSheet.isClosed()) {
                    log("closed?");
                    bottomSheet.slideToFirstStop();
                } else {
                    log("open?");
                    bottomSheet.slideClosed();
                }
            }
        });

        titleTextView = (StyleableTextView) findViewById(R.id.hopper_title);
        scheduleTextView = (StyleableTextView) findViewById(R.id.hopper_schedule);
        statusTextView = (StyleableTextView) findViewById(R.id.hopper_status);

        mRoutesButton = (StyleableTextView) findViewById(R.id.routes);

        mProgressBar = (ProgressBar) findViewById(R.id.routes_progressbar);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);

        cRightStop = (StyleableTextView) findViewById(R.id.right_stop);
        cTimeTravel = (StyleableTextView) findViewById(R.id.time_travel);
        cRightStopImage = (ImageView) findViewById(R.id.right_stop_image);
        legtStatus = (StyleableTextView) findViewById(R.id.leg_status);

        upcomingHolder = findViewById(R.id.upcoming_holder);
        upcomingHeader = (TextView) findViewById(R.id.upcoming_header);
        uRightStopImage = (ImageView) findViewById(R.id.upcoming_right_stop_image);
        uRightStop = (StyleableTextView) findViewById(R.id.upcoming_right_stop);

        // The routes button has three outcomes. If the pane is closed, it fills the list with
        // route names and opens to the half-open stop. If the pane is open on the stop details, it
        // swaps them for the list without moving. If the list is already shown, it closes the
        // pane. mListView is assigned further down but is only read when the button is tapped.
        mRoutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("press and open?");
                if (bottomSheet.isClosed()) {
                    // Names are rebuilt from mRoutes on every tap, so list position i always
                    // matches mRoutes index i at the time the list is filled.
                    ArrayList<String> routes = new ArrayList<>();
                    for (Route route : mRoutes) {
                        routes.add(route.name);
                    }

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(HopperActivity.this,
                            android.R.layout.simple_expandable_list_item_1, routes);

                    mListView.setAdapter(arrayAdapter);
                    arrayAdapter.notifyDataSetChanged();
                    Util.setListViewHeightBasedOnChildren(mListView);
                    legHolder.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    bottomSheet.slideToFirstStop();
                } else {
                    if (legHolder.getVisibility() == View.VISIBLE) {

                        ArrayList<String> routes = new ArrayList<>();
                        for (Route route : mRoutes) {
                            routes.add(route.name);
                        }

                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(HopperActivity.this,
                                android.R.layout.simple_expandable_list_item_1, routes);

                        mListView.setAdapter(arrayAdapter);
                        Util.setListViewHeightBasedOnChildren(mListView);

                        arrayAdapter.notifyDataSetChanged();
                        legHolder.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    } else {
                        bottomSheet.slideClosed();
                    }
                }
            }
        });

        mListView = (ListView) bottomSheet.findViewById(R.id.list_view);
        mAdapter = new HopperAdapter(HopperActivity.this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only taps on the route-name list count. The size check keeps position a valid
                // index into mRoutes; if updateHopperRoutes changed the number of routes after the
                // list was filled, the tap is dropped. Taps are also dropped while a route is
                // loading.
                if (mListView.getAdapter() instanceof ArrayAdapter) {
                    if (mRoutes.size() == mListView.getAdapter().getCount() && !isLoadingRoute) {
                        bottomSheet.slideClosed();
                        drawSelectedRoute(position);
                    }
                }
            }
        });

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady is where location tracking starts, and the first fix from it loads the
        // routes.
        mapFragment.getMapAsync(this);

        isMyLocationReady = false;
        isLoadingRoute = false;
        mRoutes = new ArrayList<>();

        // The Pusher host comes from the highthere.pusher system property, else the default; host,
        // port and encryption are all taken from that one URI, so the default gives port 443 with
        // encryption on.
        URI pusherHost = URI.create(System.getProperty("highthere.pusher", "wss://ws.pusherapp.com:443"));
        mPusher = new Pusher("YOUR_PUSHER_APP_KEY", new PusherOptions().setHost(pusherHost.getHost())
                .setWsPort(pusherHost.getPort()).setWssPort(pusherHost.getPort())
                .setEncrypted("wss".equals(pusherHost.getScheme())));
        // Connection changes and errors are only logged; channel subscriptions come later, from
        // RoutesAsync through subscribeToChannel.
        mPusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                log("State changed to " + change.getCurrentState() + " from " + change.getPreviousState());
            }

            @Override
            public void onError(String message, String code, Exception e) {
                log("There was a problem connecting!");
            }
        }, ConnectionState.ALL);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause nulls the driver poll, so returning to a shown route refreshes it once; the
        // refresh reaches findDriver through setUpBottomSheet and restarts the polls if the route
        // has a driver.
        if (mExecutorService == null){
            if (mRoute != null) {
                log("resume");
                resumeRoute(mRoute);
            }
        }

        // Registered here and unregistered in onPause, so refresh broadcasts are acted on only
        // while the activity is in the foreground.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(GCMPrefs.REFRESH_HOPPER);
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, mFilter);

        if (mPusher != null) {
            // Reconnects the connection that onPause closed.
            mPusher.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // shutdown cancels future periodic runs, but a request already started still reaches its
        // callback. Nulling the fields lets onResume and the start methods see that polling is
        // off.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
            mExecutorService = null;
            log("stop");
        }

        if (mResumeExecutorService != null && !mResumeExecutorService.isShutdown()) {
            mResumeExecutorService.shutdown();
            mResumeExecutorService = null;
        }

        if (mPusher != null) {
            mPusher.disconnect();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
    }

    /**
     * A "Hopper On Stop" push (MyGcmListenerService) refreshes the route shown.
     */
    BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resumeRoute(mRoute);
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A later onMapReady keeps the first map instance but repeats the setup below on it.
        if (mGoogleMap == null) {
            mGoogleMap = googleMap;
        }

        // setMyLocationEnabled throws SecurityException without location permission; the error is
        // only printed, and then no fix arrives to start the route load below.
        try {
            mGoogleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        mGoogleMap.setInfoWindowAdapter(new HopperInfoWindow(this));
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        // The first fix starts the route load exactly once through isMyLocationReady; every fix,
        // the first included, updates mMyLocation.
        mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (!isMyLocationReady) {
                    mMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    isMyLocationReady = true;
                    getHopperRoutes();
                } else {
                    mMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        });

        // A second tap on the same marker hides its window and forgets it, while a tap on another
        // marker shows that marker's window. Returning true stops the map's default marker
        // handling, so the camera does not move on a tap.
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            Marker mPressedStop;

            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker.equals(mPressedStop)) {
                    marker.hideInfoWindow();
                    mPressedStop = null;
                } else {
                    marker.showInfoWindow();
                    mPressedStop = marker;
                }
                return true;
            }
        });
    }

    /**
     * Subscribes to _channel and binds two events: the route's own _event refreshes mRoute through
     * updateRoute, and update_routes reloads the whole list. RoutesAsync always passes the same
     * channel name, so the previous subscription is dropped first to leave only one channel and
     * one set of bindings.
     */
    private void subscribeToChannel(String _channel, String _event) {
        if (mChannel != null) {
            mPusher.unsubscribe(mChannel.getName());
        }

        // The listener given at subscribe time only logs; the bindings below do the work.
        mChannel = mPusher.subscribe(_channel, new ChannelEventListener() {
            @Override
            public void onSubscriptionSucceeded(String channelName) {
                log("subscribed to " + channelName);
            }

            @Override
            public void onEvent(String channelName, String eventName, String data) {
                log("S: " + channelName + " S1: " + eventName + "S2: " + data);
            }
        });

        mChannel.bind(_event, new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                log("Channel: " + channelName + "\nEvent Name: " + eventName + "\nData: " + data);
                // The handler reads mRoute.id when the event arrives, and RoutesAsync subscribes
                // again after every route switch, so the event and the refreshed route belong to
                // the same route.
                if (eventName.contains("update_route_")) {
                    updateRoute(mRoute.id);
                }
            }
        });

        mChannel.bind("update_routes", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                log("Channel: " + channelName + "\nEvent Name: " + eventName + "\nData: " + data);
                if (eventName.contains("update_routes")) {
                    updateHopperRoutes();
                }
            }
        });
    }

    /**
     * retryAction selects what Reload retries: 0 reloads the route list, 1 redraws the route at
     * position.
     */
    public void showNoNetWorkDialog(final int retryAction, final int position) {
        DialogUtils.createReloadDialog(this, R.string.network_unavailable, new ReloadCallback() {
            @Override
            public void onReload() {
                // Any retryAction other than 0 or 1 makes Reload do nothing.
                switch (retryAction) {
                    case 0:
                        getHopperRoutes();
                        break;
                    case 1:
                        drawSelectedRoute(position);
                        break;
                }
            }
        }).show();
    }

    /**
     * Switches the map to mRoutes[position]. The route is fetched again by id and its Route object
     * in mRoutes is updated in place. RoutesAsync then makes it mRoute and redraws the stops, line
     * and pane. A failed request is only logged, so the old route stays on screen.
     */
    public void drawSelectedRoute(int position) {
        if (!Util.isNetworkConnected()) {
            showNoNetWorkDialog(1, position);
        } else {
            final Route selectedRoute = mRoutes.get(position);
            ApiClient.getClient().updateRoute(selectedRoute.id, new retrofit.Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    if (selectedRoute != null) {
                        JsonObject route = jsonElement.getAsJsonObject();
                        log("Route: " + route.toString());
                        selectedRoute.updateRoute(route);
                        RoutesAsync changeRoute = new RoutesAsync(selectedRoute);
                        changeRoute.execute();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    log(error.toString());
                }
            });
        }
    }

    /**
     * Resets driver tracking for route. The old marker is removed, the resume poll is stopped, and
     * the driver poll is stopped when a marker existed. For a route with a driver, it fetches the
     * position once, adds a new marker there and only then starts both polls. With no driver, or
     * with a failed or unsuccessful response, nothing is restarted.
     */
    public void findDriver(final Route route) {

        if (mDriverMarker != null) {
            mDriverMarker.remove();

            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdown();
                mExecutorService = null;
            }
        }

        if (mResumeExecutorService != null && !mResumeExecutorService.isShutdown()) {
            mResumeExecutorService.shutdown();
            mResumeExecutorService = null;
        }

        if (route != null) {
            if (route.hasDriver) {
                ApiClient.getClient().getDriverLocation(route.hopperDriverID, new retrofit.Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        // Expected response shape: a success flag plus a data object holding
                        // latitude and longitude.
                        JsonObject data = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
                        boolean success = jsonElement.getAsJsonObject().get("success").getAsBoolean();
                        if (success) {
                            LatLng driverLatLng = new LatLng(data.get("latitude").getAsDouble(), data.get("longitude").getAsDouble());
                            log("Driver Parsed Info: " + mRoute.hopperDriverID + " Lat: " + driverLatLng.latitude + " Lng: " + driverLatLng.longitude);
                            mDriverMarker = mGoogleMap.addMarker(new MarkerOptions()
                                    .position(driverLatLng)
                                    .title(getString(R.string.hopper))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_hopper_blue)));
                            // The polls start only once the marker exists, because
                            // DriverLocationCallback moves mDriverMarker.
                            startHopperDiverLocationUpdate(route.hopperDriverID);
                            startHopperResumeUpdate();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        }
    }

    /**
     * Refetches route by id, merges the response into mRoute and redraws the pane but not the map;
     * setUpBottomSheet then calls findDriver, which restarts both polls while the driver exists. A
     * null route does nothing. Every caller passes mRoute: onResume, the refresh broadcast and the
     * 180-second poll.
     */
    private void resumeRoute(Route route) {
        if (route != null) {
            ApiClient.getClient().updateRoute(route.id, new retrofit.Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    if (mRoute != null) {
                        JsonObject route = jsonElement.getAsJsonObject();
                        log("Route: " + route.toString());
                        mRoute.updateRoute(route);
                        setUpBottomSheet(mRoute, false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    log(error.toString());
                }
            });
        }
    }

    /**
     * Same refresh as resumeRoute, triggered by the route's Pusher event, plus a notification
     * describing where the Hopper is.
     */
    private void updateRoute(long routeId) {
        log("updating route with ID: " + routeId);
        ApiClient.getClient().updateRoute(routeId, new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                if (mRoute != null) {
                    JsonObject route = jsonElement.getAsJsonObject();
                    log(jsonElement.toString());
                    log("Route: " + route.toString());
                    mRoute.updateRoute(route);
                    setUpBottomSheet(mRoute, false);

                    // Example: with stops A (current) and B the text is "The Hopper is at A"; if A
                    // is not current it is "The Hopper is on route to B". Fewer than two stops, or
                    // a route without a driver, send nothing.
                    if (mRoute.getStops().size() >= 2) {
                        Route.Stop stop = mRoute.getStops().get(0);
                        String message;
                        String status;
                        String stopName;

                        if (stop.isCurrentStop) {
                            status = "is at ";
                            stopName = stop.name;
                        } else {
                            status = "is on route to ";
                            stopName = mRoute.getStops().get(1).name;
                        }

                        message = "The Hopper " + status + stopName;
                        if (mRoute.hasDriver) {
                            showNotification(message);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                log(error.toString());
            }
        });
    }

    /**
     * Posts a high-priority notification with the default notification sound that clears when
     * tapped; the fixed id 1 makes each new message replace the previous one.
     */
    private void showNotification(String message) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setLights(Color.argb(0, 127, 213, 242), 1000, 300)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setColor(Color.argb(0, 31, 40, 81));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Replaces any driver poll with a single-thread scheduler that requests the driver's position
     * every DRIVER_REFRESH_RATE seconds, the first run coming after one period; the Runnable only
     * starts the request, and the shared callback handles the answer.
     */
    private void startHopperDiverLocationUpdate(final long driverID) {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
        mExecutorService = Executors.newSingleThreadScheduledExecutor();
        mExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                log("Updating Driver Location");
                ApiClient.getClient().getDriverLocation(driverID, getCallback());
            }
        }, DRIVER_REFRESH_RATE, DRIVER_REFRESH_RATE, TimeUnit.SECONDS);
    }

    /**
     * Replaces any resume poll; each run refreshes whatever mRoute is at that moment.
     */
    private void startHopperResumeUpdate() {
        if (mResumeExecutorService != null) {
            mResumeExecutorService.shutdown();
            mResumeExecutorService = null;
        }
        mResumeExecutorService = Executors.newSingleThreadScheduledExecutor();
        mResumeExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                log("Resuming Route");
                resumeRoute(mRoute);
            }
        }, RESUME_REFRESH_RATE, RESUME_REFRESH_RATE, TimeUnit.SECONDS);
    }

    /**
     * One DriverLocationCallback serves every poll, so the ticks do not each create a new
     * callback.
     */
    public retrofit.Callback getCallback() {
        if (mCallback == null) {
            mCallback = new DriverLocationCallback();
        }
        return mCallback;
    }

    /**
     * Loads the route list. Offline it shows the reload dialog with action 0. A successful
     * response with routes starts RoutesAsync, which adds them to mRoutes and shows the first one.
     * Success with an empty data array shows the empty-pane text. A response with success false
     * does nothing.
     */
    public void getHopperRoutes() {
        if (!Util.isNetworkConnected()) {
            showNoNetWorkDialog(0, 0);
        } else {
            ApiClient.getClient().getHopperRoute(new retrofit.Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    log(jsonElement.toString());
                    boolean success = jsonElement.getAsJsonObject().get("success").getAsBoolean();
                    if (success) {
                        JsonArray routes = jsonElement.getAsJsonObject().getAsJsonArray("data");
                        if (routes.size() > 0) {
                            RoutesAsync task = new RoutesAsync(routes);
                            task.execute();
                        } else {
                            setUpBottomSheet(null, false);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    log(error.toString());
                    // The routes load once, so the user is offered to load them again.
                    showNoNetWorkDialog(0, 0);
                }
            });
        }
    }

    /**
     * Rebuilds mRoutes from the server in place without redrawing the map, then replaces mRoute
     * with the fresh object of the same id and refreshes the pane from it. If the id is absent
     * from the new list, mRoute keeps the old object. Failures are only logged, and no dialog is
     * shown.
     */
    public void updateHopperRoutes() {
        if (!Util.isNetworkConnected()) {
            showNoNetWorkDialog(0, 0);
        } else {
            ApiClient.getClient().getHopperRoute(new retrofit.Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    log(jsonElement.toString());
                    boolean success = jsonElement.getAsJsonObject().get("success").getAsBoolean();
                    if (success) {
                        JsonArray routes = jsonElement.getAsJsonObject().getAsJsonArray("data");
                        if (routes.size() > 0) {
                            mRoutes.clear();
                            for (int i = 0; i < routes.size(); i++) {
                                JsonObject route = routes.get(i).getAsJsonObject();
                                mRoutes.add(new Route(route));
                            }
                            // Keep the displayed route in sync with the refreshed data
                            for (Route route : mRoutes) {
                                if (route.id == mRoute.id) {
                                    mRoute = route;
                                    setUpBottomSheet(mRoute, false);
                                }
                            }
                            log("Routes Updated");
                        } else {
                            setUpBottomSheet(null, false);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    log(error.toString());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGoogleMap != null) {
            // Removes every marker and line from the map when the activity goes away.
            mGoogleMap.clear();
        }
    }

    /**
     * Frames bounds for pane position state, and a fully open pane (1.0) leaves the camera alone.
     * When closed, the box is the whole map height with 64 px padding; at the half-open stop it is
     * half the height with 32 px padding. Example: a 1000 px tall map at 0.45 fits the bounds into
     * a centred 500 px box, and onFinish then scrolls 250 px.
     */
    public void adjustMapCamera(final float state, LatLngBounds bounds) {
        if (state != 1.0f) {
            float midWay = stops[0];
            int padding = 64;

            int height = mapFragment.getView().getHeight();
            if (state == midWay) {
                // Adjusting padding when the bottom sheet is at mid-way
                padding = padding / 2;
                height = height / 2;
            }

            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapFragment.getView().getWidth(), height, padding),
                    750, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            int y = 0;
                            // onFinish checks where the pane is now rather than state. At the
                            // half-open stop it scrolls the camera down by a quarter of the map
                            // height, which moves the centred half-height box into the top half of
                            // the map.
                            if (bottomSheet.getCurrentStop() == stops[0]) {
                                y = mapFragment.getView().getHeight() / 4;
                            }

                            mGoogleMap.animateCamera(CameraUpdateFactory.scrollBy(0, y), 500, null);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * Ties pane movement to the toolbar, the camera and the pane's contents.
     */
    Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            log("on animation start?");
            // If getCurrentStop reports closed, the toolbar is shown; if it reports the half-open
            // stop, the toolbar is hidden. Other positions leave the toolbar as it is.
            if (bottomSheet.getCurrentStop() == 0.0f) {

                showToolbar();
                log("show toolbar?");
            } else if (bottomSheet.getCurrentStop() == stops[0]) {
                hideToolbar();
                log("hide toolbar?");
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            log("stop: " + bottomSheet.getCurrentStop());
            if (mRoute != null) {
                // Reframes the current route for the position where the pane settled.
                adjustMapCamera(bottomSheet.getCurrentStop(), mRoute.getBounds(mMyLocation));
            }

            // Once the pane is closed with the route list showing, it switches back to the stop
            // details for a route with a driver, or hides both for a route without one.
            if (bottomSheet.getCurrentStop() == 0.0f && legHolder.getVisibility() == View.GONE) {
                if (mRoute != null && mRoute.hasDriver) {
                    legHolder.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    legHolder.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Moves the toolbar and the map up together by the toolbar height, so the map's top edge
     * follows the toolbar; showToolbar moves both back to 0.
     */
    public void hideToolbar() {
        mToolbarLayout.animate().translationY(-mToolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
        mapHolder.animate().translationY(-mToolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
    }

    public void showToolbar() {
        mapHolder.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
        mToolbarLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
    }

    @Override
    public void onBackPressed() {
        // With a route shown and the pane open, Back closes the pane instead of leaving. The
        // listener is taken off around slideClosed, and the toolbar and camera are set here for
        // the closed state. In every other case the activity finishes.
        if (bottomSheet.getCurrentStop() != 0.0f && mRoute != null) {
            showToolbar();
            bottomSheet.setAnimatorListener(null);
            bottomSheet.slideClosed();
            bottomSheet.setAnimatorListener(listener);

            adjustMapCamera(0.0f, mRoute.getBounds(mMyLocation));
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        // The up arrow finishes this activity. The location item pans to the last fix over one
        // second and does nothing before the first fix.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_location) {
            if (mGoogleMap != null && mMyLocation != null) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mMyLocation), 1000, null);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void updateDriverTime(String _eta) {
        String time = "";
        // A null or empty ETA clears the travel-time text.
        if (!TextUtils.isEmpty(_eta)) {
            time = _eta;
        }

        cTimeTravel.setText(time);
    }

    /**
     * Adds one marker per stop, with its name as title and its avatar as snippet, then draws the
     * route line in blue, 10 px wide, at z-index 2. A null or empty input skips only its own part,
     * so an empty line from a failed directions request still leaves the stop markers.
     */
    public void setUpRouteAndStops(List<Route.Stop> _stops, List<LatLng> _route) {
        if (_stops != null && !_stops.isEmpty()) {
            for (Route.Stop stop : _stops) {
                LatLng position = new LatLng(stop.lat, stop.lon);
                mGoogleMap.addMarker(new MarkerOptions().title(stop.name).snippet(stop.avatar).position(position));
            }
        }

        if (_route != null && !_route.isEmpty()) {
            mGoogleMap.addPolyline(new PolylineOptions()
                    .addAll(_route).color(Color.BLUE).width(10f)
                    .zIndex(2).visible(true));
        }
    }

    /**
     * Fills the pane in one of three modes. With a route and onPrep, it shows a loading title and
     * spinner and sets isLoadingRoute. With a route and no onPrep, it shows the name, schedule,
     * running state and stop rows, and calls findDriver. With no route and no onPrep, it shows the
     * empty text. A null route with onPrep changes nothing.
     */
    public void setUpBottomSheet(Route _route, boolean onPrep) {
        if (_route != null && onPrep) {
            titleTextView.setText(getString(R.string.loading_, _route.name));
            scheduleTextView.setText(getString(R.string.please_wait));
            statusTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            isLoadingRoute = true;
        } else if (_route != null && !onPrep) {
            statusTextView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            titleTextView.setText(_route.name);
            scheduleTextView.setText(_route.scheduleTime);

            if (_route.hasDriver) {
                statusTextView.setText(getString(R.string.running));
                statusTextView.setTextColor(Color.GREEN);
                legHolder.setVisibility(View.VISIBLE);
            } else {
                statusTextView.setText(getString(R.string.not_running));
                statusTextView.setTextColor(Color.RED);
                legHolder.setVisibility(View.INVISIBLE);
            }
            // Tracks mRoute, not _route; every caller passes mRoute or the route RoutesAsync has
            // just made current, so the driver tracked belongs to the route shown.
            findDriver(mRoute);
            if (!_route.getStops().isEmpty()) {
                // Stop rows depend on the stop count and on whether the first stop is the current
                // one. With three or more stops at the first stop, stop 0 is shown as current and
                // stop 1 as upcoming. Between stops, stop 1 is shown as next and stop 2 as
                // upcoming, and the travel time stays blank until the next driver poll sets the
                // ETA.
                if (_route.getStops().size() >= 3) {
                    Route.Stop stop = _route.getStops().get(0);
                    Route.Stop stop1 = _route.getStops().get(1);
                    Route.Stop stop2 = _route.getStops().get(2);

                    if (stop.isCurrentStop) {
                        // Not on leg
                        legtStatus.setText(getString(R.string.not_on_route));
                        legtStatus.setTextColor(Color.GRAY);
                        cTimeTravel.setVisibility(View.GONE);

                        /* Current Stop */
                        cRightStop.setText(stop.name);
                        stop.loadImage(cRightStopImage);

                        /* Upcoming Stop */
                        uRightStop.setText(stop1.name);
                        stop1.loadImage(uRightStopImage);
                    } else {
                        // On leg
                        legtStatus.setText(getString(R.string.on_route));
                        legtStatus.setTextColor(Color.GREEN);
                        cTimeTravel.setVisibility(View.VISIBLE);
                        cTimeTravel.setText("");

                        /* Next Stop */
                        cRightStop.setText(stop1.name);
                        stop1.loadImage(cRightStopImage);

                        /* Upcoming Stop */
                        uRightStop.setText(stop2.name);
                        stop2.loadImage(uRightStopImage);
                    }
                    upcomingHeader.setVisibility(View.VISIBLE);
                    upcomingHolder.setVisibility(View.VISIBLE);
                } else if (_route.getStops().size() == 2) {
                    Route.Stop stop = _route.getStops().get(0);
                    Route.Stop stop1 = _route.getStops().get(1);

                    if (stop.isCurrentStop) {
                        // Not on leg
                        legtStatus.setText(getString(R.string.not_on_route));
                        legtStatus.setTextColor(Color.GRAY);
                        cTimeTravel.setVisibility(View.GONE);

                        /* Current Stop */
                        cRightStop.setText(stop.name);
                        stop.loadImage(cRightStopImage);

                        /* Upcoming Stop */
                        uRightStop.setText(stop1.name);
                        stop1.loadImage(uRightStopImage);
                    } else {
                        // On leg
                        legtStatus.setText(getString(R.string.on_route));
                        legtStatus.setTextColor(Color.GREEN);
                        cTimeTravel.setVisibility(View.VISIBLE);
                        cTimeTravel.setText("");

                        /* Next Stop */
                        cRightStop.setText(stop1.name);
                        stop1.loadImage(cRightStopImage);

                        /* Upcoming Stop */
                        uRightStop.setText(stop.name);
                        stop.loadImage(uRightStopImage);
                    }

                    upcomingHeader.setVisibility(View.VISIBLE);
                    upcomingHolder.setVisibility(View.VISIBLE);
                } else if (_route.getStops().size() == 1) {
                    Route.Stop stop = _route.getStops().get(0);
                    legtStatus.setText(getString(R.string.not_on_route));
                    legtStatus.setTextColor(Color.GRAY);
                    cTimeTravel.setVisibility(View.GONE);

                    /* Current Stop */
                    cRightStop.setText(stop.name);
                    stop.loadImage(cRightStopImage);

                    // Hide upcoming stop views
                    upcomingHeader.setVisibility(View.GONE);
                    upcomingHolder.setVisibility(View.GONE);
                }
                log("Stops Count: " + _route.getStops().size());
                mListView.setVisibility(View.GONE);
                isLoadingRoute = false;
            }
        } else if (_route == null && !onPrep) {
            titleTextView.setText(getString(R.string.empty_hopper));
            legHolder.setVisibility(View.INVISIBLE);
        }
    }

    // Moves the marker linearly from its current position to the new one.
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker, GoogleMap googleMap) {
        // With a null marker, for example before findDriver has placed one, nothing happens.
        if (marker != null) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            // The start point goes through the screen projection and back, so the glide begins at
            // the marker's position as rounded to a screen pixel.
            Projection proj = googleMap.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final long duration = 9000;
            final Interpolator interpolator = new LinearInterpolator();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // t is elapsed time over 9000 ms, unchanged by the linear interpolator; at
                    // 4500 ms t is 0.5 and the marker sits halfway between start and target.
                    // Frames repeat about every 16 ms until the first frame with t of 1 or more.
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed
                            / duration);
                    double lng = t * toPosition.longitude + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t)
                            * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        // hideMarker sets visibility at the end; the only caller passes false, so
                        // the driver marker stays visible.
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Makes a route current and draws it. onPreExecute, on the main thread, clears the map, builds
     * the Directions request and shows the loading pane. doInBackground fetches and decodes the
     * route line. onPostExecute draws the markers and line, fills the pane, frames the camera and
     * subscribes to the route's events. An AsyncTask runs only once, so mWaypoints is built once
     * per instance.
     */
    public class RoutesAsync extends AsyncTask<Void, Integer, List<LatLng>> {

        List<Route.Stop> mStops;
        /**
         * Origin and destination are both the first stop, so the requested line is a loop through
         * every stop and back to the start; optimize:true lets the service reorder the waypoints.
         */
        LatLng mOrigin;
        LatLng mDestination;
        /**
         * Stays empty when the route has no stops, since no origin exists.
         */
        String ROUTES_API_URL = "";
        String mWaypoints = "";

        // Retrieve routes from Hopper List
        public RoutesAsync(JsonArray _routes) {
            if (_routes.size() > 0) {
                for (int i = 0; i < _routes.size(); i++) {
                    JsonObject route = _routes.get(i).getAsJsonObject();
                    mRoutes.add(new Route(route));
                }

                if (!mRoutes.isEmpty()) {
                    mRoute = mRoutes.get(0);
                }

                mStops = mRoute.getStops();

                if (!mStops.isEmpty()) {
                    mOrigin = new LatLng(mStops.get(0).lat, mStops.get(0).lon);
                    mDestination = mOrigin;
                }
            }
        }

        /**
         * Makes _route the current route. A route without stops has no origin and no line.
         */
        public RoutesAsync(Route _route) {
            mStops = _route.getStops();

            if (!mStops.isEmpty()) {
                mOrigin = new LatLng(mStops.get(0).lat, mStops.get(0).lon);
                mDestination = mOrigin;
            }

            mRoute = _route;
        }

        @Override
        protected void onPreExecute() {
            log("Task on-pre");
            mGoogleMap.clear();

            // Waypoints are lat,lon pairs joined by '|'; the trailing separator is cut off and the
            // whole string URL-encoded. Example: stops (1.5,2.5) and (3.5,4.5) give
            // 1.5,2.5|3.5,4.5, encoded as 1.5%2C2.5%7C3.5%2C4.5.
            for (Route.Stop stop : mStops) {
                mWaypoints += stop.lat + "," + stop.lon + "|";
            }

            if (mWaypoints.length() > 0) {
                if (mWaypoints.charAt(mWaypoints.length() - 1) == '|') {
                    mWaypoints = mWaypoints.substring(0, mWaypoints.length() - 1);
                }
            }

            // Without stops there is no origin: no line is asked for, and doInBackground's failed
            // request gives an empty line.
            if (mOrigin != null) {
                try {
                    String encodedWaypoints = URLEncoder.encode(mWaypoints, "UTF-8");
                    // The base URL comes from the highthere.directions system property, else the
                    // public Directions endpoint; the %7C after optimize:true is an encoded '|'
                    // that separates the flag from the waypoints.
                    ROUTES_API_URL = System.getProperty("highthere.directions", "https://maps.googleapis.com") + "/maps/api/directions/json?" +
                            "origin=" + mOrigin.latitude + "," + mOrigin.longitude + "&" +
                            "destination=" + mDestination.latitude + "," + mDestination.longitude +
                            "&waypoints=optimize:true%7C" + encodedWaypoints +
                            "&key=" + "YOUR_GOOGLE_MAPS_API_KEY";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The loading state is shown before the request and sets isLoadingRoute, so taps on
            // the route list wait for this task.
            setUpBottomSheet(mRoute, true);

            super.onPreExecute();
        }

        @Override
        protected List<LatLng> doInBackground(Void... params) {
            log("Task on-doInBackground");
            // Reads routes[0].overview_polyline.points and decodes it with PolyUtil;
            // routes[0].legs[0].steps must also be present. Any exception, whether from an empty
            // body, a non-OK status, an empty routes array or a missing key, leaves traces null,
            // so onPostExecute always gets a non-null list, possibly empty.
            List<LatLng> traces = null;
            try {
                // Parse response
                String jsonString = getJSON(ROUTES_API_URL);
                log(jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray routesArray = jsonObject.getJSONArray("routes");
                JSONObject route = routesArray.getJSONObject(0);

                JSONObject overview_polyline = route.getJSONObject("overview_polyline");
                JSONArray legs = route.getJSONArray("legs");
                JSONObject leg = legs.getJSONObject(0);

                JSONArray steps = leg.getJSONArray("steps");

                String encodedString = overview_polyline.getString("points");

                traces = PolyUtil.decode(encodedString);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                log("Success");
            }

            return traces != null ? traces : new ArrayList<LatLng>();
        }

        @Override
        protected void onPostExecute(List<LatLng> latLngs) {
            super.onPostExecute(latLngs);
            log("Task on-postExecute");
            log("List: " + latLngs.size());
            // Stop markers go on the map even when the line is empty.
            setUpRouteAndStops(mStops, latLngs);
            setUpBottomSheet(mRoute, false);
            // Frames the route for wherever the pane currently rests.
            adjustMapCamera(bottomSheet.getCurrentStop(), mRoute.getBounds(mMyLocation));

            // Subscribe to the event channel once a route is set
            String channelName = "hopper";
            // Example: a route with id 7 listens for update_route_7. Subscribing here means every
            // route switch moves the event binding to the new route.
            String eventName = "update_route_" + mRoute.id;
            subscribeToChannel(channelName, eventName);
        }

        /**
         * Blocking GET run from doInBackground. The body is read line by line with the line breaks
         * dropped, which the JSON parser does not need. A non-200 status gives an empty string,
         * and an I/O error gives whatever was read before it.
         */
        public String getJSON(String address) {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(address);
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } else {
                    log("Failed to get JSON object");
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return builder.toString();
        }
    }

    /* For marker update */
    private class DriverLocationCallback extends BaseCallback {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            JsonObject data = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
            boolean success = jsonElement.getAsJsonObject().get("success").getAsBoolean();
            if (success) {
                log(data.get("eta").getAsString());
                LatLng driverLatLng = new LatLng(data.get("latitude").getAsDouble(), data.get("longitude").getAsDouble());
                log("Driver Parsed Info: " + mRoute.hopperDriverID + " Lat: " + driverLatLng.latitude + " Lng: " + driverLatLng.longitude);
                updateDriverTime(data.get("eta").getAsString());
                // Animate the marker from one latLng to another here.
                animateMarker(mDriverMarker, driverLatLng, false, mGoogleMap);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
            log("Error Here?");
        }
    }
}
