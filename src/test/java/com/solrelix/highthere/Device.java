package com.solrelix.highthere;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.server.HopperApi;
import com.solrelix.highthere.server.ReplacementServer;
import com.solrelix.highthere.server.State;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import android.app.Service;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for the start and the tests: what a phone would give the app (Play services,
 * granted permissions, a location) and the replacement server the app is pointed at.
 */
public class Device {

    private static ReplacementServer server;

    /** Play services present, as on a phone (under Robolectric it answers SERVICE_INVALID). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The phone's geocoder: the nearest of a few known places; no address far from all of them. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        private static final Object[][] PLACES = {
                {40.7128, -74.0060, "United States", "New York", "New York"},
                {34.0522, -118.2437, "United States", "California", "Los Angeles"},
                {39.7392, -104.9903, "United States", "Colorado", "Denver"},
                {47.6062, -122.3321, "United States", "Washington", "Seattle"},
        };

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Object[] nearest = PLACES[0];
            for (Object[] place : PLACES) {
                if (Math.hypot((double) place[0] - latitude, (double) place[1] - longitude)
                        < Math.hypot((double) nearest[0] - latitude, (double) nearest[1] - longitude)) {
                    nearest = place;
                }
            }
            if (Math.hypot((double) nearest[0] - latitude, (double) nearest[1] - longitude) > 5) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setCountryName((String) nearest[2]);
            address.setAdminArea((String) nearest[3]);
            address.setLocality((String) nearest[4]);
            return Collections.singletonList(address);
        }
    }

    /** The replacement server on 127.0.0.1, emptied, with the app's API setting pointing at it. */
    public static ReplacementServer server() throws IOException {
        if (server == null) {
            server = ReplacementServer.start(0);
        }
        server.reset();
        System.setProperty("highthere.api", server.apiUrl());
        System.setProperty("highthere.s3", server.baseUrl());
        System.setProperty("highthere.kickbox", server.baseUrl());
        // Facebook under another host name than the store, as on a phone: the app tells stored
        // pictures from others by the store's address.
        System.setProperty("highthere.graph", server.baseUrl().replace("127.0.0.1", "localhost") + "/");
        System.setProperty("highthere.gcm", server.baseUrl() + "/gcm");
        System.setProperty("highthere.directions", server.baseUrl());
        System.setProperty("highthere.pusher", HopperApi.pusher().url());
        return server;
    }

    /** A server user with a picture and a complete profile (password "secret123"). */
    public static State.User member(String email, String firstName, String status) {
        State.User user = server.state().newUser(email);
        user.password = "secret123";
        user.firstName = firstName;
        user.lastName = "Doe";
        user.birthDate = "Jan 05, 1990";
        user.imageUrls.add(server.baseUrl() + "/sample-media-bucket/images/albums/" + firstName + ".jpg");
        user.energyLevel = "High";
        user.ingestionMethod = "Edibles";
        user.interests = "Food,Music";
        user.myStory = "Hello from " + firstName;
        user.status = status;
        return user;
    }

    /** Signs in from the intro screen as a user would and returns the screen the app opens. */
    public static <T extends Activity> T signIn(State.User user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_sign_in_email)).setText(user.email);
        ((EditText) login.findViewById(R.id.et_sign_in_password)).setText(user.password);
        login.findViewById(R.id.bt_login).performClick();
        return follow();
    }

    /** My profile from the drawer → Edit → the picture: the edit-pictures screen. */
    public static void editPictures(ProfileActivity main) {
        ((NavigationView) main.findViewById(R.id.main_drawer)).getMenu()
                .performIdentifierAction(R.id.navigation_item_profile, 0);
        waitFor(() -> main.findViewById(R.id.my_profile_picture_pager) != null
                && ((ViewPager) main.findViewById(R.id.my_profile_picture_pager)).getChildCount() > 0);
        main.findViewById(R.id.bt_edit).performClick();
        ((ViewPager) main.findViewById(R.id.my_profile_picture_pager)).getChildAt(0).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("EditPicturesFragment") != null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Location on, both providers enabled, and this fix as the last known one. */
    public static void giveLocation(double latitude, double longitude) {
        ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            lm.setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            lm.simulateLocation(location);
        }
    }

    /** A camera and a gallery app are installed. */
    public static void installCameraApps() {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        String[] actions = {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE, Intent.ACTION_PICK};
        for (int i = 0; i < actions.length; i++) {
            ComponentName app = new ComponentName("com.example.camera", "com.example.camera.App" + i);
            pm.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(actions[i]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(app, filter);
        }
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer millis = VIDEO_LENGTHS.get(source);
            return new ShadowMediaPlayer.MediaInfo(millis == null ? 1000 : millis, 0);
        });
    }

    /**
     * The phone's media store, as far as the camera intents need it: for an app targeting below
     * Android 11 the system scans the file named in EXTRA_OUTPUT before the camera starts.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static final java.util.Map<DataSource, Integer> VIDEO_LENGTHS = new java.util.HashMap<>();

    /** The camera app takes a picture into the file the app asked for. */
    public static void takePicture(Activity activity, int colour) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(output.getPath()), colour);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** The gallery app hands back one of its pictures, by its media store (content://) address. */
    public static void pickPicture(Activity activity, int colour) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        File picture = new File(app().getCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
        writePicture(picture, colour);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(gallery(picture, "images")));
    }

    /** The gallery app hands back one of its videos, of this length; returns its bytes. */
    public static byte[] pickVideo(Activity activity, int millis) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        File video = new File(app().getCacheDir(), "gallery-" + System.nanoTime() + ".mp4");
        byte[] bytes = writeVideo(video, millis);
        Uri uri = gallery(video, "video");
        VIDEO_LENGTHS.put(DataSource.toDataSource(app(), uri), millis);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return bytes;
    }

    private static int galleryItems;

    /** The media store's address of a gallery file, which the content resolver opens. */
    private static Uri gallery(File file, String kind) {
        Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + ++galleryItems);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    /**
     * The camera app records a video of this length into the file the app asked for; most camera
     * apps also hand back the video's media store (content://) address, and so does this one when
     * asked to. Returns the video's bytes.
     */
    public static byte[] recordVideo(Activity activity, int millis, boolean handsBackAddress) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] bytes = writeVideo(new File(output.getPath()), millis);
        VIDEO_LENGTHS.put(DataSource.toDataSource(app(), output), millis);
        VIDEO_LENGTHS.put(DataSource.toDataSource(output.getPath()), millis);
        Intent data = null;
        if (handsBackAddress) {
            Uri uri = gallery(new File(output.getPath()), "video");
            VIDEO_LENGTHS.put(DataSource.toDataSource(app(), uri), millis);
            data = new Intent().setData(uri);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        return bytes;
    }

    private static byte[] writeVideo(File file, int millis) throws IOException {
        byte[] bytes = ("video of " + millis + " ms").getBytes();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return bytes;
    }

    private static void writePicture(File file, int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A frame of a phone's display. */
    private static final Duration FRAME = Duration.ofMillis(16);

    /**
     * Runs the main thread (where the app's server answers arrive) until the condition holds. Each
     * round lets a frame's time pass, as on a phone, so that what the app and its libraries put off
     * for later (a batch of loaded pictures, an animation's next step) runs in turn; the
     * condition is read between two changes of the server's state, never in the middle of one.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            synchronized (server != null ? server.state() : Device.class) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main thread for this much real time, so that answers still on their way arrive. */
    public static void runFor(Duration time) {
        long end = System.currentTimeMillis() + time.toMillis();
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The next screen the app starts, built and shown as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow() {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a user sees on the screen (and on a dialog over it), one per line. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence shown = tv.getText().length() == 0 && tv instanceof EditText ? tv.getHint() : tv.getText();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** A PNG of the screen as drawn (Robolectric's native graphics). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // --- push and the Hopper ---

    /** Runs the services the app started, as the system would (Robolectric only records them). */
    public static void runServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The phone's map renderer, which comes with Play services (under Robolectric getMapAsync never
     * calls back): MapFragment hands over a GoogleMap drawn by a Renderer.
     */
    @Implements(MapFragment.class)
    public static class Maps {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
                for (Method init : factory.getMethods()) {  // what MapsInitializer does: give each its renderer
                    if (Modifier.isStatic(init.getModifiers()) && init.getParameterCount() == 1
                            && init.getParameterTypes()[0].isInterface()) {
                        try {
                            init.invoke(null, new Renderer().as(init.getParameterTypes()[0]));
                        } catch (ReflectiveOperationException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
            }
            Renderer.shapes.clear();
            GoogleMap map = new GoogleMap(new Renderer().as(IGoogleMapDelegate.class));
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }

        /** The map's view, which the renderer draws (here: plain). */
        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }
    }

    /**
     * Stands in for the renderer's objects behind the Maps API classes (the map, its markers and
     * lines, camera updates, the projection): each keeps the properties set on it; the map keeps
     * its markers and lines in shapes until they are removed or cleared, reports the phone's last
     * known location to its my-location listener and finishes camera moves at once; the projection
     * is 1e-5 degree per pixel.
     */
    public static class Renderer implements InvocationHandler {
        public static final List<Renderer> shapes = new CopyOnWriteArrayList<>();
        public final Map<String, Object> properties = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
        }

        public Object get(String property) {
            return properties.get(property);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            Class<?> returns = method.getReturnType();
            Object arg = args == null || args.length == 0 ? null : args[0];
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == arg : name.equals("hashCode") ? System.identityHashCode(proxy) : "Renderer" + properties;
            }
            switch (name) {
                case "addMarker":
                    MarkerOptions marker = (MarkerOptions) arg;
                    return add(returns, "position", marker.getPosition(), "title", marker.getTitle(), "snippet", marker.getSnippet());
                case "addPolyline":
                    return add(returns, "points", ((PolylineOptions) arg).getPoints());
                case "remove":
                    shapes.remove(this);
                    return null;
                case "clear":
                    shapes.clear();
                    return null;
                case "setOnMyLocationChangeListener":
                    Location here = ((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (arg != null && here != null && Boolean.TRUE.equals(properties.get("myLocationEnabled"))) {
                        Method report = method(arg, null, IObjectWrapper.class);
                        new Handler(Looper.getMainLooper()).post(() -> call(report, arg, ObjectWrapper.wrap(here)));
                    }
                    return null;
                case "animateCameraWithDurationAndCallback":
                    properties.put("camera", ObjectWrapper.unwrap((IObjectWrapper) arg));
                    if (args[2] != null) {
                        new Handler(Looper.getMainLooper()).post(() -> call(method(args[2], "onFinish"), args[2]));
                    }
                    return null;
                case "toScreenLocation":
                    LatLng at = (LatLng) arg;
                    return ObjectWrapper.wrap(new Point((int) Math.round(at.longitude * 1e5), (int) Math.round(-at.latitude * 1e5)));
                case "fromScreenLocation":
                    Point point = ObjectWrapper.unwrap((IObjectWrapper) arg);
                    return new LatLng(-point.y / 1e5, point.x / 1e5);
                case "asBinder":
                    return null;
                default:
            }
            if (returns == IObjectWrapper.class) {  // camera updates and bitmaps: what was asked for
                return ObjectWrapper.wrap(name + (args == null ? "[]" : Arrays.toString(args)));
            }
            if (returns == boolean.class && args != null && args.length == 1 && method.getParameterTypes()[0] == method.getDeclaringClass()) {
                return proxy == arg;  // the same marker / line
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                properties.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), arg);
                return null;
            }
            String property = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : "";
            Object value = property.isEmpty() ? null : properties.get(Character.toLowerCase(property.charAt(0)) + property.substring(1));
            if (value != null) {
                return value;
            }
            if (returns.isInterface()) {
                return new Renderer().as(returns);
            }
            return returns == boolean.class ? false : returns == int.class ? 0 : returns == float.class ? 0f
                    : returns == long.class ? 0L : returns == double.class ? 0d : null;
        }

        private static Object add(Class<?> type, Object... properties) {
            Renderer shape = new Renderer();
            for (int i = 0; i < properties.length; i += 2) {
                if (properties[i + 1] != null) {
                    shape.properties.put((String) properties[i], properties[i + 1]);
                }
            }
            shape.properties.put("visible", true);
            shapes.add(shape);
            return shape.as(type);
        }

        /** The target's public method of this name (any, when null) taking these parameters. */
        private static Method method(Object target, String name, Class<?>... parameters) {
            for (Method method : target.getClass().getMethods()) {
                if ((name == null || method.getName().equals(name)) && Arrays.equals(method.getParameterTypes(), parameters)) {
                    return method;
                }
            }
            throw new AssertionError(name);
        }

        private static void call(Method method, Object target, Object... args) {
            try {
                method.setAccessible(true);  // the API's listener wrappers are package-private
                method.invoke(target, args);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
