/*
 * Runs a foreground location service that takes location updates, drops inaccurate ones, throttles
 * slow or stationary ones and posts each kept point as JSON to a server on one background thread.
 * onStartCommand stores the user id, server URL and token from the start intent in shared
 * preferences, together with an active flag that BootReceiver reads after a reboot to start the
 * service again. Updates come from the fused provider, or from LocationManager when registering
 * the fused client throws, and both paths feed processLocation. When a post fails, the point and
 * the backlog taken out for that post go into a JSON queue in preferences, which is attached to
 * the next post. onDestroy unregisters both listeners, releases the wake lock and stops the
 * executor.
 */
package com.obdano.distro.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.obdano.distro.MainActivity;
import com.obdano.distro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obdano ERP Zero-Drop Native Background Location Service:
 * Operates independently of the WebView lifecycle.
 * 1. Foreground Service: Runs with a persistent notification.
 * 2. WakeLock: Keeps CPU alive during Doze/Idle sleep cycles.
 * 3. Offline Buffer: Stores GPS points when network is down, sending them along with the next point.
 */
public class BackgroundLocationService extends Service {
    private static final String TAG = "ObdanoTrackingService";
    /**
     * Used both to create the channel and to build the notification, so the two must match or the
     * notification has no channel on API 26 and above.
     */
    public static final String CHANNEL_ID = "obdano_tracking_channel";
    /**
     * Passed to startForeground in both onCreate and onStartCommand, so the second call updates
     * the same ongoing notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 8801;
    public static final String PREFS_NAME = "obdano_tracking_prefs";

    /**
     * These three keys serve as intent extra names in onStartCommand and as preference keys, so an
     * extra with the same key overwrites the stored value.
     */
    public static final String KEY_USER_ID = "tracking_user_id";
    public static final String KEY_SERVER_URL = "tracking_server_url";
    public static final String KEY_AUTH_TOKEN = "tracking_auth_token";

    /**
     * Set to true by onStartCommand whenever it gets a non-null intent; BootReceiver restarts
     * tracking only when this is true and a positive user id is stored.
     */
    public static final String KEY_IS_ACTIVE = "tracking_is_active";
    /**
     * Static and volatile so isRunning reads the latest value from any thread. It turns true only
     * after startForeground succeeds, and onDestroy clears it before anything else.
     */
    private static volatile boolean serviceRunning = false;

    public static boolean isRunning() {
        return serviceRunning;
    }

    /**
     * Coarse alone is enough to pass, so callers may be working with approximate locations only.
     */
    public static boolean hasForegroundLocationPermission(Context context) {
        if (context == null) return false;
        boolean fine = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return fine || coarse;
    }

    /**
     * Below API 29 (Q) there is no separate background permission, so foreground permission alone
     * returns true there.
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        if (!hasForegroundLocationPermission(context)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
    /**
     * Holds a JSON array as one string, for example "[{...},{...}]", and defaults to "[]" when
     * nothing is stored.
     */
    public static final String KEY_OFFLINE_QUEUE = "tracking_offline_queue";

    /**
     * Only one of the fused client and the native listener ends up registered, and
     * startLocationUpdates checks both fields so it does not register twice.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationManager locationManager;
    private LocationListener nativeLocationListener;
    /**
     * Non-reference-counted, so one release in onDestroy frees it however often it was acquired.
     */
    private PowerManager.WakeLock wakeLock;
    private SharedPreferences prefs;
    /**
     * A single thread, so posts run one at a time in the order points were kept, and queue reads
     * and writes from posts never overlap each other.
     */
    private ExecutorService networkExecutor;

    // Track last points to filter static jitter
    private Location lastRecordedLocation = null;
    /**
     * Wall-clock time in milliseconds of the last point that passed the throttle. It is set before
     * the network post, so a point that fails and is buffered still counts.
     */
    private long lastSendTime = 0;

    /**
     * Returning null means clients can only start the service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Preferences and the executor are set up before the foreground attempt, so a later
     * onStartCommand or a buffered send finds them even if this call stops the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            networkExecutor = Executors.newSingleThreadExecutor();
            
            createNotificationChannel();
            
            // Android expects startForeground soon after a foreground start; when it is refused,
            // no wake lock is taken and no location listener is registered.
            boolean isForegroundStarted = startForegroundWithNotification();
            if (!isForegroundStarted) {
                // If startForeground fails due to missing permissions or OS restrictions,
                // skip calling startLocationUpdates() and stop the service safely.
                Log.w(TAG, "Cannot enter foreground mode (permissions or OS restriction). Stopping service safely.");
                serviceRunning = false;
                stopSelf(); 
                return;
            }
            
            // The wake lock and location updates are started only after entering the foreground,
            // in that order, so the CPU stays awake when the first updates arrive.
            serviceRunning = true;
            acquireWakeLock();
            startLocationUpdates();
            
            Log.i(TAG, "Obdano Zero-Drop Background Tracking Service created.");
        } catch (Throwable e) {
            Log.e(TAG, "Fatal error in BackgroundLocationService.onCreate: " + e.getMessage(), e);
            serviceRunning = false;
            try {
                stopSelf();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Notification channels exist only from API 26 (O); below that the builder's channel id is
     * ignored and nothing is created here.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // IMPORTANCE_LOW, together with the disabled vibration, badge and sound, keeps the
                // persistent notification silent.
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "مسار ERP - خدمة التتبع الميداني",
                    NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("توثيق ومتابعة خط سير المندوب الميداني في الخلفية");
                channel.setShowBadge(false);
                channel.enableVibration(false);
                channel.setSound(null, null);

                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            } catch (Throwable e) {
                Log.w(TAG, "Notification channel creation warning: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true only when startForeground completed; both onCreate and onStartCommand stop the
     * service on false.
     */
    private boolean startForegroundWithNotification() {
        // Verify location permissions BEFORE calling startForeground() to avoid a SecurityException
        if (!hasForegroundLocationPermission(this)) {
            Log.w(TAG, "Location permission not granted yet; skipping startForeground to prevent SecurityException.");
            return false;
        }

        try {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new copy when the notification is tapped.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31, and request code 0 means
            // later calls reuse the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
            );

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("مسار ERP - التتبع الميداني نشط")
                .setContentText("جاري تحديث وتوثيق خط سير المندوب في الميدان...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

            // On API 29 and above the type passed here must be declared for the service in the
            // manifest, otherwise startForeground throws and the catch below returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10+, we specify the foregroundServiceType explicitly to comply with Foreground Service Type rules
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "startForeground blocked by Android OS: " + e.getMessage());
            return false;
        }
    }

    /**
     * Called only from onCreate, so after the 12-hour timeout the lock lapses until the service is
     * created again.
     */
    private void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // A lock that is still held is kept, so a repeated call does not create a second
                // lock.
                if (wakeLock == null || !wakeLock.isHeld()) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Obdano:BackgroundLocationWakeLock");
                    wakeLock.setReferenceCounted(false);
                    // 12 * 60 * 60 * 1000 = 43,200,000 ms; the system releases the lock on its own
                    // after that time.
                    wakeLock.acquire(12 * 60 * 60 * 1000L); // 12 hours maximum
                    Log.d(TAG, "Partial WakeLock successfully acquired.");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to acquire WakeLock: " + e.getMessage());
        }
    }

    /**
     * Called from onCreate and again from every onStartCommand; the guard on the two listener
     * fields keeps the same service from registering updates twice.
     */
    private void startLocationUpdates() {
        if (!hasForegroundLocationPermission(this)) return;

        if (locationCallback != null || nativeLocationListener != null) return;

        try {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            
            // Asks for updates about every 10 s, never faster than every 5 s, only after 3 m of
            // movement, and lets the provider hold them for up to 15 s and deliver them as a
            // batch.
            LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000) // 10s interval
                .setMinUpdateIntervalMillis(5000) // 5s min interval
                .setMinUpdateDistanceMeters(3.0f) // at least 3 meters
                .setMaxUpdateDelayMillis(15000) // 15s latency batching
                .build();

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) return;
                    try {
                        // Because of the 15 s batching, one result may carry several locations;
                        // each passes through processLocation in order.
                        for (Location location : locationResult.getLocations()) {
                            processLocation(location);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Error in onLocationResult: " + e.getMessage());
                    }
                }
            };

            // Callbacks run on the main looper, so processLocation and its fields are touched only
            // on the main thread; network work is handed to the executor.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            Log.i(TAG, "FusedLocationProviderClient registered successfully.");
        } catch (Throwable e) {
            // The callback is cleared so the guard in startLocationUpdates does not treat the
            // failed fused registration as active.
            Log.w(TAG, "FusedLocationProviderClient failed, falling back to LocationManager: " + e.getMessage());
            locationCallback = null;
            startNativeLocationFallback();
        }
    }

    /**
     * Registers the same listener with GPS (every 10 s, 3 m) and network (every 15 s, 5 m), so
     * both providers feed processLocation when both are on.
     */
    private void startNativeLocationFallback() {
        if (!hasForegroundLocationPermission(this)) return;

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return;

            nativeLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    try {
                        processLocation(location);
                    } catch (Throwable ignored) {}
                }

                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(@NonNull String provider) {}
                @Override public void onProviderDisabled(@NonNull String provider) {}
            };

            // Providers are checked only here. If neither is enabled, nothing is registered and the
            // listener is cleared, so the next startLocationUpdates call tries again.
            boolean registered = false;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 3.0f, nativeLocationListener);
                registered = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 5.0f, nativeLocationListener);
                registered = true;
            }
            if (!registered) nativeLocationListener = null;
            Log.i(TAG, "Native LocationManager fallback registered.");
        } catch (Throwable e) {
            Log.e(TAG, "Native LocationManager registration failed: " + e.getMessage());
            nativeLocationListener = null;
        }
    }

    private void processLocation(Location location) {
        if (location == null) return;

        // 1. Skip positions with high inaccuracy (> 200 meters)
        if (location.hasAccuracy() && location.getAccuracy() > 200) {
            // A point reported with, for example, 250 m accuracy is dropped here before it can
            // change the throttle state, so the next good point is not delayed.
            return;
        }

        long ts = System.currentTimeMillis();
        // Location speed is in metres per second; times 3.6 gives km/h, for example 1.2 m/s
        // becomes 4.32 km/h. A point with no speed counts as 0 and falls into the slow branch.
        float speedKmh = location.hasSpeed() ? (location.getSpeed() * 3.6f) : 0.0f;

        // 2. Throttle locations if moving slowly (<= 5 km/h) or stationary:
        // store at most one point every 15 seconds
        if (speedKmh <= 5.0f) {
            // The first point always passes because lastRecordedLocation is null. Above 5 km/h
            // points skip this check and are kept at the rate the provider delivers them.
            if ((ts - lastSendTime) < 15000 && lastRecordedLocation != null) {
                return;
            }
        }

        // Both fields are updated before the JSON is built, so a point that fails encoding below
        // still resets the 15 s window.
        lastSendTime = ts;
        lastRecordedLocation = location;

        // Gather device state
        int batteryLevel = getBatteryLevel();
        boolean isCharging = isPhoneCharging();

        // Build point JSON
        JSONObject pointData = new JSONObject();
        try {
            pointData.put("latitude", location.getLatitude());
            pointData.put("longitude", location.getLongitude());
            // Rounds to two decimals, for example 4.3215 becomes 432 then 4.32; accuracy below
            // uses the same rounding.
            pointData.put("speed", Math.round(speedKmh * 100.0) / 100.0);
            // Math.round on a float bearing gives an int, for example 87.6 becomes 88; 0 is sent
            // when no bearing is present.
            pointData.put("heading", location.hasBearing() ? Math.round(location.getBearing()) : 0);
            pointData.put("accuracy", location.hasAccuracy() ? (Math.round(location.getAccuracy() * 100.0) / 100.0) : 0.0);
            pointData.put("battery_level", batteryLevel);
            pointData.put("is_charging", isCharging ? 1 : 0);
            // The device clock at processing time in whole seconds, for example 12,345 ms becomes
            // 12; it is not the time the location was measured.
            pointData.put("timestamp", Math.floor(ts / 1000.0));
        } catch (Throwable e) {
            Log.e(TAG, "Error encoding location JSON: " + e.getMessage());
            return;
        }

        // Dispatch Sync
        sendLocationToServer(pointData);
    }

    // ================= ZERO DROP API GATEWAY =================

    private void sendLocationToServer(JSONObject point) {
        // After onDestroy has shut the executor down, points are dropped here rather than
        // buffered.
        if (networkExecutor == null || networkExecutor.isShutdown()) return;
        try {
            networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Settings are read on every post, so values that onStartCommand writes take
                    // effect from the next point.
                    if (prefs == null) return;

                    final String DEFAULT_SERVER_URL = "https://tracking.example/ajax_heartbeat.php";
                    String serverUrl = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
                    int userId = prefs.getInt(KEY_USER_ID, 0);
                    String token = prefs.getString(KEY_AUTH_TOKEN, "");

                    HttpURLConnection conn = null;
                    JSONArray offlinePoints = null;
                    try {
                        URL url = new URL(serverUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setConnectTimeout(12000);
                        conn.setReadTimeout(12000);
                        conn.setDoOutput(true);

                        // 1. Forward WebView session cookies
                        try {
                            CookieManager cookieManager = CookieManager.getInstance();
                            if (cookieManager != null) {
                                // Cookies stored by the app's WebView for the same URL are copied,
                                // so the native request carries the web session.
                                String cookies = cookieManager.getCookie(serverUrl);
                                if (cookies != null && !cookies.isEmpty()) {
                                    conn.setRequestProperty("Cookie", cookies);
                                }
                            }
                        } catch (Throwable ignored) {}

                        // 2. Headers of user and security token
                        if (userId > 0) conn.setRequestProperty("X-Obdano-User-Id", String.valueOf(userId));
                        if (token != null && !token.isEmpty()) conn.setRequestProperty("X-Obdano-Auth-Token", token);

                        // 3. Append any existing offline queue to this point
                        JSONObject payload = new JSONObject(point.toString());
                        // The stored backlog is emptied before the request is sent; if the post
                        // fails, the catch or the non-200 branch writes those points back.
                        offlinePoints = getAndClearOfflineQueue();
                        if (offlinePoints.length() > 0) {
                            payload.put("offline_queue", offlinePoints);
                        }

                        // A copy is sent so the offline_queue array is added only to the payload;
                        // the point itself stays flat and is buffered without the nested backlog
                        // on failure.
                        byte[] input = payload.toString().getBytes("UTF-8");
                        OutputStream os = conn.getOutputStream();
                        os.write(input);
                        os.flush();
                        os.close();

                        int code = conn.getResponseCode();
                        // Only status 200 counts as delivered; any other code, including other 2xx
                        // codes, puts the backlog and this point back in the queue.
                        if (code == 200) {
                            // Clean read stream
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            // The body is read to the end and thrown away; its content is not
                            // used.
                            while (br.readLine() != null) {}
                            br.close();
                        } else {
                            // HTTP error, keep the drained queue and save this point locally
                            requeueOfflinePoints(offlinePoints);
                            bufferPointLocally(point);
                        }
                    } catch (Throwable e) {
                        // Server unreachable or network drop: buffer points offline
                        requeueOfflinePoints(offlinePoints);
                        bufferPointLocally(point);
                    } finally {
                        if (conn != null) {
                            try { conn.disconnect(); } catch (Throwable ignored) {}
                        }
                    }
                }
            });
        } catch (Throwable execErr) {
            // Executor rejected during destroy
            Log.w(TAG, "Executor task rejected or failed: " + execErr.getMessage());
        }
    }

    // ================= OFFLINE QUEUE BUFFER MANAGER =================

    // Puts points taken from the queue back when they could not be delivered
    private void requeueOfflinePoints(JSONArray offlinePoints) {
        // Points are appended one at a time through bufferPointLocally, so each one also goes
        // through the size limit.
        if (offlinePoints == null) return;
        for (int i = 0; i < offlinePoints.length(); i++) {
            JSONObject queued = offlinePoints.optJSONObject(i);
            if (queued != null) {
                bufferPointLocally(queued);
            }
        }
    }

    /**
     * Synchronized on the service instance together with getAndClearOfflineQueue, so reading,
     * changing and writing the stored string happens as one step.
     */
    private synchronized void bufferPointLocally(JSONObject point) {
        if (prefs == null) return;
        try {
            // If the stored string does not parse, the catch logs and the point is lost, but the
            // stored string stays as it was.
            String queueRaw = prefs.getString(KEY_OFFLINE_QUEUE, "[]");
            JSONArray queue = new JSONArray(queueRaw);

            // Keep at most about 600 points buffered
            if (queue.length() > 600) {
                // Drops the oldest entry once more than 600 are stored: at 601 one is removed and
                // one added, so the queue tops out at 601 points.
                queue.remove(0); // FIFO queue overflow
            }
            queue.put(point);

            // apply writes to memory at once and to disk in the background, so the next read on
            // any thread already sees the new queue.
            prefs.edit().putString(KEY_OFFLINE_QUEUE, queue.toString()).apply();
        } catch (Throwable e) {
            Log.e(TAG, "Error buffering point: " + e.getMessage());
        }
    }

    /**
     * Returns the stored points and resets the store to "[]"; an empty or unreadable queue is
     * returned or replaced by an empty array without writing.
     */
    private synchronized JSONArray getAndClearOfflineQueue() {
        if (prefs == null) return new JSONArray();
        try {
            String queueRaw = prefs.getString(KEY_OFFLINE_QUEUE, "[]");
            JSONArray queue = new JSONArray(queueRaw);
            if (queue.length() > 0) {
                // Clear out queue
                prefs.edit().putString(KEY_OFFLINE_QUEUE, "[]").apply();
            }
            return queue;
        } catch (Throwable ignored) {}
        return new JSONArray();
    }

    // ================= NATIVE HARDWARE TELEMETRY =================

    private int getBatteryLevel() {
        try {
            // Passing a null receiver only returns the last sticky battery broadcast and registers
            // nothing, so no unregister is needed.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    // Level over scale as a percentage, for example 3 of 4 gives 75; when either
                    // extra is missing, 100 is reported instead.
                    return Math.round((level / (float) scale) * 100);
                }
            }
        } catch (Throwable ignored) {}
        return 100; // Default assume charged
    }

    private boolean isPhoneCharging() {
        try {
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery also counts as charging, so is_charging is 1 at 100 percent while
                // plugged in.
                return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                       status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Runs on every start, including the BootReceiver start, whose intent has no extras, and a
     * restart after START_STICKY, where the intent is null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Preferences may still be null if onCreate threw before creating them.
            if (prefs == null) {
                prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            }
            // startForeground is called again on each start request, since every foreground start
            // must be followed by it; when refused, the service stops and will not be restarted.
            boolean isStarted = startForegroundWithNotification();
            if (!isStarted) {
                serviceRunning = false;
                stopSelf();
                return START_NOT_STICKY;
            }

            serviceRunning = true;
            // A null intent means a restart after the process was killed; stored values and the
            // active flag are then left as they are.
            if (intent != null) {
                SharedPreferences.Editor editor = prefs.edit();

                // Each setting is overwritten only when its extra is present, and an empty URL or
                // token is ignored, so a bare start intent keeps the earlier session.
                if (intent.hasExtra(KEY_USER_ID)) {
                    editor.putInt(KEY_USER_ID, intent.getIntExtra(KEY_USER_ID, 0));
                }
                if (intent.hasExtra(KEY_SERVER_URL)) {
                    String url = intent.getStringExtra(KEY_SERVER_URL);
                    if (url != null && !url.isEmpty()) {
                        editor.putString(KEY_SERVER_URL, url);
                    }
                }
                if (intent.hasExtra(KEY_AUTH_TOKEN)) {
                    String token = intent.getStringExtra(KEY_AUTH_TOKEN);
                    if (token != null && !token.isEmpty()) {
                        editor.putString(KEY_AUTH_TOKEN, token);
                    }
                }

                // Written even when no extras were given, which marks the session active for
                // BootReceiver after the next reboot.
                editor.putBoolean(KEY_IS_ACTIVE, true);
                editor.apply();
            }
            // Ensure Location updates are attempted immediately to resume on restart
            startLocationUpdates();
        } catch (Throwable e) {
            Log.e(TAG, "Error in onStartCommand: " + e.getMessage());
        }
        // START_STICKY lets Android restart the service if the process is killed, only when background permission is granted
        return hasBackgroundLocationPermission(this) ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Order matters: the running flag is cleared first, then updates are removed so no new points
     * reach the executor, then the wake lock and executor are released.
     */
    @Override
    public void onDestroy() {
        serviceRunning = false;
        super.onDestroy();
        Log.w(TAG, "Obdano Tracking Service onDestroy invoked.");

        // Disconnect Location Updates Safely
        try {
            // Clearing each field after removal lets startLocationUpdates register again should
            // the same instance be reused.
            if (fusedLocationClient != null && locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
                locationCallback = null;
            }
        } catch (Throwable ignored) {}

        try {
            if (locationManager != null && nativeLocationListener != null) {
                locationManager.removeUpdates(nativeLocationListener);
                nativeLocationListener = null;
            }
        } catch (Throwable ignored) {}

        // Release Wake Lock Safely
        try {
            // Because the lock is not reference-counted, this single release frees it; a lock that
            // already timed out is not held and is skipped.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable ignored) {}

        // Shutdown Executor
        try {
            if (networkExecutor != null) {
                // shutdownNow interrupts a post in progress and discards points still waiting,
                // which are neither sent nor written to the offline queue.
                networkExecutor.shutdownNow();
            }
        } catch (Throwable ignored) {}
    }
}
