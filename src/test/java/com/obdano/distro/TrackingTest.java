/*
 * Runs the tracking flow end to end. The bridge's startTracking stores the session in the
 * service's SharedPreferences and asks Android to start BackgroundLocationService. The test then
 * runs that service itself with the recorded intent. Simulated GPS fixes reach the service through
 * the LocationManager, and it POSTs accepted points as JSON to a local TrackingServer. Before each
 * test, setUp makes a fresh server, registers the WebView package, posts a sticky battery
 * broadcast and opens the activity; afterwards, tearDown destroys every service run and stops the
 * server. Delivery is asynchronous, so tests wait on the server's queue or poll prefs instead of
 * asserting at once.
 */
package com.obdano.distro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.obdano.distro.services.BackgroundLocationService;
import com.obdano.distro.stubs.TrackingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Field tracking as the page, the location service and the server join it. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the bridge and service write, read directly to check what they stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(BackgroundLocationService.PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * Every controller that run() builds, kept so tearDown can destroy each one.
     */
    private final List<ServiceController<BackgroundLocationService>> services = new ArrayList<>();
    private TrackingServer server;
    private MainActivity activity;
    private MainActivity.AndroidNativeBridge bridge;

    @Before
    public void setUp() throws Exception {
        server = new TrackingServer();
        MainActivityTest.installWebViewPackage();
        // Level 45 of scale 50 while charging. The service is expected to report 45 × 100 / 50 =
        // 90 as battery_level and 1 as is_charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.AndroidNativeBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidNativeBridge");
    }

    @After
    public void tearDown() {
        for (ServiceController<BackgroundLocationService> service : services) {
            service.destroy();
        }
        server.stop();
    }

    private String heartbeatUrl() {
        return server.url(TrackingServer.HEARTBEAT_PATH);
    }

    /**
     * Under Robolectric, startService only records the intent. This method creates the service and
     * delivers onStartCommand with flags 0 and start id 1, so the service's code actually runs.
     */
    private BackgroundLocationService run(Intent intent) {
        ServiceController<BackgroundLocationService> controller = Robolectric.buildService(BackgroundLocationService.class, intent);
        services.add(controller);
        return controller.create().startCommand(0, 1).get();
    }

    /** The page starts tracking user 7 with the given server, and Android runs the service it started. */
    private BackgroundLocationService trackFromPage(String serverUrl) {
        // Location must be granted first. Otherwise the bridge asks for permission and starts no
        // service, as the first test shows.
        shadowOf(app).grantPermissions(LOCATION);
        bridge.startTracking(7, "token-7", serverUrl);
        // Running the exact intent the bridge sent means the service sees the extras the page
        // passed.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundLocationService.class.getName(), started.getComponent().getClassName());
        return run(started);
    }

    /** A GPS fix, one location interval (10 s of the device's clock) after the last. */
    private void fix(double latitude, float accuracy, float speedMetresPerSecond) {
        // Advancing the main looper by ten seconds moves elapsed realtime forward, so consecutive
        // fixes are one interval apart for the service's time rules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(46.6753);
        location.setAccuracy(accuracy);
        location.setSpeed(speedMetresPerSecond);
        location.setBearing(90f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fused client in ShadowLocationServices registers a GPS listener with this
        // LocationManager, so the fix reaches the service's callback. Idling runs that callback on
        // the main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the stored queue every 20 ms of real time until it holds at least the given number of
     * points or ten seconds pass. It then returns whatever is there, so a short array fails the
     * caller's assertion instead of hanging.
     */
    private JSONArray offlineQueueOnceItHolds(int points) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        JSONArray queue;
        do {
            Thread.sleep(20);
            queue = new JSONArray(prefs.getString(BackgroundLocationService.KEY_OFFLINE_QUEUE, "[]"));
        } while (queue.length() < points && System.currentTimeMillis() < deadline);
        return queue;
    }

    @Test
    public void startTrackingWaitsForLocationPermissionThenStartsTheService() {
        // Without location permission, startTracking still marks the session active but starts no
        // service.
        bridge.startTracking(7, "token-7", heartbeatUrl());
        assertTrue(prefs.getBoolean(BackgroundLocationService.KEY_IS_ACTIVE, false));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(LOCATION);
        // Request code 1001 must match the one the activity uses for its location request.
        // Otherwise the granted result would not start the service.
        activity.onRequestPermissionsResult(1001, LOCATION,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startTrackingStoresTheSessionAndStopTrackingEndsIt() {
        shadowOf(app).grantPermissions(LOCATION);
        bridge.startTracking(7, "token-7", heartbeatUrl());
        // An empty token and server URL keep the earlier values, while the new user id 8 replaces
        // 7.
        bridge.startTracking(8, "", "");
        assertEquals(8, prefs.getInt(BackgroundLocationService.KEY_USER_ID, 0));
        assertEquals("token-7", prefs.getString(BackgroundLocationService.KEY_AUTH_TOKEN, null));
        assertEquals(heartbeatUrl(), prefs.getString(BackgroundLocationService.KEY_SERVER_URL, null));
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // After the WebView moves to another origin, startTracking changes neither the stored
        // server URL nor the token.
        activity.getBridge().getWebView().loadUrl("https://ads.example/");
        bridge.startTracking(9, "token-9", "https://ads.example/collect");
        assertEquals(heartbeatUrl(), prefs.getString(BackgroundLocationService.KEY_SERVER_URL, null));
        assertEquals("token-7", prefs.getString(BackgroundLocationService.KEY_AUTH_TOKEN, null));

        bridge.stopTracking();
        assertFalse(prefs.getBoolean(BackgroundLocationService.KEY_IS_ACTIVE, true));
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aFixReachesTheServerAsTheJsonPoint() throws Exception {
        // A cookie stored for the heartbeat URL must travel with the POST.
        CookieManager.getInstance().setCookie(heartbeatUrl(), "PHPSESSID=abc");
        BackgroundLocationService service = trackFromPage(heartbeatUrl());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Starting puts the service in the foreground with the app's notification id, channel and
        // launcher icon, and takes a wake lock.
        assertEquals(BackgroundLocationService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(BackgroundLocationService.CHANNEL_ID, notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Wall-clock seconds before the fix. The point's timestamp must fall within five seconds
        // of it.
        long now = System.currentTimeMillis() / 1000;
        fix(24.7136, 12.5f, 10f);
        TrackingServer.Heartbeat heartbeat = server.next(10000);
        assertEquals("7", heartbeat.userId);
        assertEquals("token-7", heartbeat.authToken);
        assertTrue(heartbeat.cookie.contains("PHPSESSID=abc"));
        JSONObject point = new JSONObject(heartbeat.body);
        assertEquals(24.7136, point.getDouble("latitude"), 1e-9);
        assertEquals(46.6753, point.getDouble("longitude"), 1e-9);
        // A speed of 10 m/s arrives as 36, which is km/h (10 × 3.6).
        assertEquals(36.0, point.getDouble("speed"), 1e-9);
        assertEquals(90, point.getInt("heading"));
        assertEquals(12.5, point.getDouble("accuracy"), 1e-9);
        assertEquals(90, point.getInt("battery_level"));
        assertEquals(1, point.getInt("is_charging"));
        assertTrue(Math.abs(point.getLong("timestamp") - now) <= 5);
        // A point sent with nothing queued carries no offline_queue key.
        assertFalse(point.has("offline_queue"));
    }

    @Test
    public void inaccurateFixesAndSlowFixesWithinFifteenSecondsAreNotSent() throws Exception {
        trackFromPage(heartbeatUrl());
        // The fix at 500 m accuracy is dropped. The stationary 24.71 is still sent, as the first
        // accepted point. 24.72 at 1 m/s comes ten seconds later and is dropped as slow within
        // fifteen seconds. 24.73 at 10 m/s is sent. No third heartbeat may arrive within 300 ms.
        fix(24.70, 500f, 10f);
        fix(24.71, 10f, 0f);
        fix(24.72, 10f, 1f);
        fix(24.73, 10f, 10f);
        assertEquals(24.71, new JSONObject(server.next(10000).body).getDouble("latitude"), 1e-9);
        assertEquals(24.73, new JSONObject(server.next(10000).body).getDouble("latitude"), 1e-9);
        assertNull(server.next(300));
    }

    @Test
    public void undeliveredPointsAreQueuedAndSentWithTheNextDeliveredPoint() throws Exception {
        // Any path other than the heartbeat path answers 404, so the first point goes to the
        // offline queue.
        trackFromPage(server.url("/missing"));
        fix(24.71, 10f, 10f);
        assertEquals(1, offlineQueueOnceItHolds(1).length());

        // A server stopped at once refuses connections, a second kind of failure. The next point
        // joins the queue, which then holds two.
        TrackingServer stopped = new TrackingServer();
        stopped.stop();
        bridge.startTracking(7, "token-7", stopped.url(TrackingServer.HEARTBEAT_PATH));
        fix(24.72, 10f, 10f);
        assertEquals(2, offlineQueueOnceItHolds(2).length());

        // Back at the working server, the next point carries both queued points, oldest first, and
        // the stored queue is reset to "[]".
        bridge.startTracking(7, "token-7", heartbeatUrl());
        fix(24.73, 10f, 10f);
        JSONObject point = new JSONObject(server.next(10000).body);
        assertEquals(24.73, point.getDouble("latitude"), 1e-9);
        JSONArray carried = point.getJSONArray("offline_queue");
        assertEquals(24.71, carried.getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals(24.72, carried.getJSONObject(1).getDouble("latitude"), 1e-9);
        assertEquals("[]", prefs.getString(BackgroundLocationService.KEY_OFFLINE_QUEUE, null));
    }

    @Test
    public void startCommandStoresItsExtrasAndTheServiceStopsWithoutPermission() {
        // Without location permission, the service stops itself and reports that it is not
        // running.
        BackgroundLocationService unpermitted = run(new Intent(app, BackgroundLocationService.class));
        assertTrue(shadowOf(unpermitted).isStoppedBySelf());
        assertFalse(BackgroundLocationService.isRunning());

        // A server URL is stored beforehand, and the intent carries an empty one. The stored URL
        // survives, while the user id and token from the extras replace the stored ones.
        prefs.edit().putString(BackgroundLocationService.KEY_SERVER_URL, heartbeatUrl()).apply();
        shadowOf(app).grantPermissions(LOCATION);
        run(new Intent(app, BackgroundLocationService.class)
            .putExtra(BackgroundLocationService.KEY_USER_ID, 9)
            .putExtra(BackgroundLocationService.KEY_SERVER_URL, "")
            .putExtra(BackgroundLocationService.KEY_AUTH_TOKEN, "token-9"));
        assertTrue(BackgroundLocationService.isRunning());
        assertEquals(9, prefs.getInt(BackgroundLocationService.KEY_USER_ID, 0));
        assertEquals(heartbeatUrl(), prefs.getString(BackgroundLocationService.KEY_SERVER_URL, null));
        assertEquals("token-9", prefs.getString(BackgroundLocationService.KEY_AUTH_TOKEN, null));
        assertTrue(prefs.getBoolean(BackgroundLocationService.KEY_IS_ACTIVE, false));
    }

    @Test
    public void destroyedServiceSendsNoMoreFixes() throws Exception {
        trackFromPage(heartbeatUrl());
        // Removing the controller from the list stops tearDown from destroying it a second time.
        services.remove(0).destroy();
        assertFalse(BackgroundLocationService.isRunning());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A fix after destruction must not reach the server within 500 ms.
        fix(24.71, 10f, 10f);
        assertNull(server.next(500));
    }
}
