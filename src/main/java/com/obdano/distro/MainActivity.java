/*
 * Hosts the Capacitor web app in a WebView and adds native support around it.
 * configureBridgeWebViewIfNeeded runs from onCreate and onStart. It sets WebView options and
 * registers AndroidNativeBridge for page scripts. It also installs clients that gate geolocation,
 * remember the last web URL, re-inject a print override after each load, switch to a bundled
 * recovery page on main-frame network errors, and recreate the activity after a renderer crash.
 * Page scripts call the bridge to request permissions, start or stop the location service through
 * shared preferences, print through PrintManager, send the task back, or reload the last online
 * page.
 */
package com.obdano.distro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.obdano.distro.services.BackgroundLocationService;

import java.util.ArrayList;
import java.util.List;

/**
 * The bridge field and its WebView come from BridgeActivity; every method here checks them for
 * null before use.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "ObdanoMainActivity";
    /**
     * Loaded by reconnectOnline as a last resort, and also the prefix that isPortalUrl compares
     * against with a plain startsWith.
     */
    private static final String DEFAULT_ONLINE_URL = "https://erp-portal.example/"; // 🌐 رابط التطبيق الأونلاين

    /**
     * Matched in onRequestPermissionsResult so only results of prompts raised by
     * requestAndroidPermissions can start deferred tracking.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Compared by identity, so a new WebView (e.g. after recreate) is configured again, while a
     * repeated onStart on the same one does nothing.
     */
    private WebView configuredWebView = null;
    /**
     * Per instance, so the automatic prompt happens once per activity object; a recreated activity
     * starts with false again.
     */
    private boolean initialPermissionsRequested = false;
    /**
     * Set when tracking was requested without location permission; onRequestPermissionsResult
     * starts the service once permission arrives, and stopTracking clears it.
     */
    private boolean pendingTrackingRequested = false;

    /**
     * Time of the last switch to the recovery page; errors within 3000 ms of it are ignored.
     */
    private long lastOfflineRedirectTime = 0;
    /**
     * Last http(s) page that finished loading or failed to load; reconnectOnline returns to it.
     */
    private String lastKnownOnlineUrl = DEFAULT_ONLINE_URL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge is created by super.onCreate, so configuration must follow it; if the WebView
        // is still null the call returns early and onStart tries again.
        super.onCreate(savedInstanceState);
        // حقن الجسر وتخصيص WebView
        configureBridgeWebViewIfNeeded();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A repeat call is cheap because the identity check on configuredWebView returns at once
        // for an already configured WebView.
        configureBridgeWebViewIfNeeded();
    }

    /**
     * Every step is wrapped in one try, so a failure midway skips the remaining steps;
     * configuredWebView is set before them, so that WebView is not retried.
     */
    private void configureBridgeWebViewIfNeeded() {
        try {
            if (bridge == null || bridge.getWebView() == null) return;
            WebView webView = bridge.getWebView();

            if (configuredWebView == webView) {
                return;
            }
            configuredWebView = webView;

            // 1. تمكين جميع أذونات WebView والكوكيز والجغرافيا
            WebSettings settings = webView.getSettings();
            // JavaScript, DOM storage and database are what the web app runs on; overview mode
            // with wide viewport fits pages to the screen width; compatibility mode lets a secure
            // page load some plain-http subresources.
            settings.setGeolocationEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            
            // ✅ تمكين الكوكيز بما فيها كوكيز الطرف الثالث
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);

            // The contains check keeps the app marker from being appended twice if the string
            // already carries it.
            String ua = settings.getUserAgentString();
            if (ua != null && !ua.contains("ObdanoApp")) {
                settings.setUserAgentString(ua + " ObdanoApp/1.2");
            }

            // 2. إزالة أي واجهة جسر قديمة وإضافة جسر Native
            try {
                // Removing first keeps a single registration under this name; a throw here is
                // ignored because nothing may have been registered yet.
                webView.removeJavascriptInterface("AndroidNativeBridge");
            } catch (Throwable ignored) {}

            // Exposes every @JavascriptInterface method of AndroidNativeBridge as
            // window.AndroidNativeBridge to all pages loaded in this WebView.
            webView.addJavascriptInterface(new AndroidNativeBridge(), "AndroidNativeBridge");

            // 3. إضافة WebChromeClient لالتقاط طلبات الجغرافيا
            webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
                    try {
                        // Grants the web geolocation request only when isPortalUrl accepts the
                        // origin; passing false for retain makes WebView ask again on the next
                        // request.
                        callback.invoke(origin, isPortalUrl(origin), false);
                    } catch (Throwable ignored) {}
                    
                    // The web grant alone is not enough when the app lacks Android location
                    // permission, so the system prompt is raised as well.
                    if (!BackgroundLocationService.hasForegroundLocationPermission(MainActivity.this)) {
                        requestAndroidPermissions(false);
                    }
                }
            });

            // 4. تحديث WebView Client لاعتراض الطباعة عند تحميل الصفحة وكشف الأخطاء
            webView.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    
                    if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                        lastKnownOnlineUrl = url;
                    }
                    // Re-run on every finished load because a navigation replaces the window
                    // object and with it the print override.
                    injectPrintBridge(view);
                }

                @Override
                public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                    try {
                        // Failed images or scripts are ignored; only a failed main document can
                        // trigger the recovery page.
                        if (request != null && request.isForMainFrame()) {
                            // A missing error object is treated as a connect failure, so it still
                            // leads to the fallback.
                            int errCode = (error != null) ? error.getErrorCode() : android.webkit.WebViewClient.ERROR_CONNECT;
                            // Only these connectivity codes count as offline; any other code is
                            // left alone.
                            if (errCode == android.webkit.WebViewClient.ERROR_HOST_LOOKUP ||
                                errCode == android.webkit.WebViewClient.ERROR_CONNECT ||
                                errCode == android.webkit.WebViewClient.ERROR_TIMEOUT ||
                                errCode == android.webkit.WebViewClient.ERROR_IO) {
                                
                                // A missing URL becomes an empty string, which
                                // handleOfflineFallback still accepts.
                                String failedUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                                handleOfflineFallback(view, failedUrl);
                            }
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "onReceivedError handling warning: " + t.getMessage());
                    }
                }

                // ✅ حماية ضد انهيار عملية الـ WebView فجأة (Renderer Crash)
                // يتم تدمير الـ WebView المنهار وإعادة بناء الأكتيفيتي بدلاً من إنهاء التطبيق.
                @Override
                public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                    android.util.Log.e(TAG, "WebView render process gone! Recovering activity safely without crashing...");
                    try {
                        // 1. تنظيف مرجع المتصفح القديم
                        configuredWebView = null;
                        
                        // 2. فك ارتباط وتدمير عنصر الـ View القديم إن وُجد
                        if (view != null) {
                            // WebView.destroy expects the view to be out of the hierarchy, so it
                            // is detached from its parent first.
                            ViewGroup parent = (ViewGroup) view.getParent();
                            if (parent != null) {
                                parent.removeView(view);
                            }
                            view.destroy();
                        }
                    } catch (Throwable e) {
                        // نكتم الأخطاء أثناء التدمير لعدم تعطيل التطبيق
                    }

                    // 3. نعيد بناء الأكتيفيتي ما لم يُعَد بناؤها خلال آخر 5 ثوانٍ
                    long now = System.currentTimeMillis();
                    // lastRecreateTime is static, so this window spans recreated instances: a
                    // crash at t=0 recreates, a crash at t=3000 is not followed by a recreate, and
                    // a crash at t=6000 recreates again, which stops a crash-and-recreate loop.
                    if (now - lastRecreateTime > 5000) {
                        lastRecreateTime = now;
                        // Posted so that recreate runs after this callback has returned.
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checked again when the posted task runs, since the activity
                                    // may have finished in the meantime.
                                    if (!isFinishing() && !isDestroyed()) {
                                        // ✅ استخدام recreate() لإعادة تحميل واجهة الأكتيفيتي بالكامل
                                        recreate();
                                    }
                                } catch (Throwable ignored) {}
                            }
                        });
                    }
                    // Returning true reports the loss as handled; the dead WebView must not be
                    // touched again, which is why configuredWebView was cleared above.
                    return true; // 🔥 يمنع التطبيق من الإقفال
                }
            });

            // ✅ طلب أذونات الموقع والإشعارات مرة واحدة عند الفتح لأول مرة
            if (!initialPermissionsRequested) {
                // Later configuration of a new WebView in this same instance skips the automatic
                // prompt.
                initialPermissionsRequested = true;
                requestAndroidPermissions(false);
            }

        } catch (Throwable t) {
            android.util.Log.e(TAG, "Error configuring WebView bridge: " + t.getMessage(), t);
        }
    }

    // ✅ دالة مساعدة للبحث العميق عن WebView داخل الأكتيفيتي
    private WebView findWebView(View view) {
        // Depth-first search in child order; returns the first WebView found, or null when the
        // tree has none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                WebView wv = findWebView(vg.getChildAt(i));
                if (wv != null) return wv;
            }
        }
        return null;
    }

    /**
     * Posted to the WebView's thread so it can be called from any callback; it returns early for a
     * null view.
     */
    public void injectPrintBridge(WebView webView) {
        if (webView == null) return;
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The post may run after the activity has started finishing, so that is
                    // checked at run time.
                    if (isFinishing() || isDestroyed()) return;
                    // Marks the page as in-app by a global flag and a cookie lasting 2592000 s (30
                    // days), keeps the browser's print once as originalPrint, and replaces
                    // window.print to prefer the bridge print, then postMessage('print'), then the
                    // saved original; the guard keeps the first saved function when injection
                    // repeats on one page.
                    String script = "window.isObdanoApp = true; " +
                                    "document.cookie = 'is_obdano_app=1; path=/; max-age=2592000; SameSite=Lax'; " +
                                    "if (!window.originalPrint) { window.originalPrint = window.print; } " +
                                    "window.print = function() { " +
                                    "   if (window.AndroidNativeBridge && typeof window.AndroidNativeBridge.print === 'function') { " +
                                    "       window.AndroidNativeBridge.print(); " +
                                    "   } else if (window.AndroidNativeBridge && typeof window.AndroidNativeBridge.postMessage === 'function') { " +
                                    "       window.AndroidNativeBridge.postMessage('print'); " +
                                    "   } else if (typeof window.originalPrint === 'function') { " +
                                    "       window.originalPrint(); " +
                                    "   } " +
                                    "};";
                    // The script's result is not needed, so no callback is passed.
                    webView.evaluateJavascript(script, null);
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Bridge methods run off the UI thread, so the WebView and PrintManager work is moved onto it.
     */
    public void doNativePrint() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFinishing() || isDestroyed()) return;
                    
                    WebView webView = null;
                    // The bridge's WebView is preferred; searching the decor view tree is the
                    // fallback when the bridge has none.
                    if (bridge != null && bridge.getWebView() != null) {
                        webView = bridge.getWebView();
                    }
                    if (webView == null && getWindow() != null) {
                        webView = findWebView(getWindow().getDecorView());
                    }

                    if (webView != null) {
                        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                        if (printManager != null) {
                            String jobName = "مسار ERP - طباعة المستند";
                            // The adapter renders the WebView's current content; default
                            // attributes leave paper and layout choices to the system print
                            // dialog.
                            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
                            PrintAttributes printAttributes = new PrintAttributes.Builder().build();
                            printManager.print(jobName, printAdapter, printAttributes);
                            android.util.Log.d(TAG, "Native PrintManager successfully launched.");
                        }
                    } else {
                        android.util.Log.e(TAG, "WebView instance not found for printing.");
                    }
                } catch (Throwable e) {
                    android.util.Log.e(TAG, "Error executing native print", e);
                }
            }
        });
    }

    // ✅ طلب أذونات الموقع والإشعارات بأمان
    public void requestAndroidPermissions(boolean force) {
        // Collects only missing permissions, so nothing is shown when all are granted; e.g.
        // location granted but notifications denied on API 34 asks for POST_NOTIFICATIONS alone.
        try {
            List<String> permissionsToRequest = new ArrayList<>();

            if (!BackgroundLocationService.hasForegroundLocationPermission(this)) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never
            // request it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }

            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(
                        this,
                        permissionsToRequest.toArray(new String[0]),
                        PERMISSION_REQUEST_CODE
                );
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Permission request warning: " + t.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only deferred tracking is resumed; if location is still denied the flag stays set, so a
        // later grant under this request code still starts the service.
        if (requestCode == PERMISSION_REQUEST_CODE && pendingTrackingRequested) {
            if (BackgroundLocationService.hasForegroundLocationPermission(this)) {
                pendingTrackingRequested = false;
                startTrackingServiceSafely();
            }
        }
    }

    /**
     * Without location permission it only records the pending request and raises no prompt;
     * isRunning keeps a second start from being issued while the service is up.
     */
    private void startTrackingServiceSafely() {
        try {
            if (isFinishing() || isDestroyed()) return;
            if (!BackgroundLocationService.hasForegroundLocationPermission(this)) {
                pendingTrackingRequested = true;
                return;
            }
            if (BackgroundLocationService.isRunning()) return;

            Intent trackIntent = new Intent(this, BackgroundLocationService.class);
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // below.
            ContextCompat.startForegroundService(this, trackIntent);
            android.util.Log.i(TAG, "BackgroundLocationService started safely.");
        } catch (Throwable t) {
            android.util.Log.e(TAG, "Failed to start BackgroundLocationService safely: " + t.getMessage());
        }
    }

    // ✅ إعفاء نظام توفير البطارية
    public void requestIgnoreBatteryOptimizations() {
        // Opens the system exemption dialog only when this package is not already exempt; the
        // package: URI names which app the request is for.
        try {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
                android.util.Log.i(TAG, "Prompted user for battery optimization exemption.");
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "Battery optimization exemption request failed: " + t.getMessage());
        }
    }

    /**
     * Static so the value survives recreate(); read and written only in onRenderProcessGone.
     */
    private static long lastRecreateTime = 0;

    // Only the portal's own pages get the device's location or set where the route is sent.
    private static boolean isPortalUrl(String url) {
        // A null URL yields false.
        return url != null && url.startsWith(DEFAULT_ONLINE_URL);
    }

    /**
     * Switches the WebView to the bundled recovery page after a network failure, at most once per
     * 3000 ms; e.g. errors at t=0 and t=1200 cause one switch.
     */
    private void handleOfflineFallback(WebView view, String failingUrlStr) {
        if (view == null) return;
        
        if (failingUrlStr != null && !failingUrlStr.isEmpty() && !failingUrlStr.startsWith("http")) {
            return;
        }

        // Storing the failed URL lets reconnectOnline retry the exact page that could not load.
        if (failingUrlStr != null && failingUrlStr.startsWith("http")) {
            lastKnownOnlineUrl = failingUrlStr;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastOfflineRedirectTime < 3000) return;
        lastOfflineRedirectTime = currentTime;

        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFinishing() || isDestroyed()) return;
                    String currentUrl = view.getUrl() != null ? view.getUrl() : "";
                    
                    // Already showing a bundled page, so there is nothing to replace.
                    if (currentUrl.startsWith("file:///android_asset")) return;

                    android.util.Log.w(TAG, "Internet disconnected (" + failingUrlStr + "). Loading local connection recovery screen.");
                    // Bundled recovery screen; its page is expected to call reconnectOnline to
                    // return to lastKnownOnlineUrl.
                    view.loadUrl("file:///android_asset/public/index.html");
                } catch (Throwable e) {
                    android.util.Log.e(TAG, "Error loading offline recovery screen", e);
                }
            }
        });
    }

    // ==========================================
    // 🛠️ NATIVE BRIDGE INTERFACE FOR WEBVIEW
    // ==========================================

    public class AndroidNativeBridge {
        
        /**
         * Bridge methods are called from page JavaScript on a WebView background thread, so this
         * work is moved to the UI thread.
         */
        @JavascriptInterface
        public void requestNativePermissions() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestAndroidPermissions(true);
                }
            });
        }

        /**
         * Same UI-thread hop as above before opening the battery exemption dialog.
         */
        @JavascriptInterface
        public void requestBatteryOptimization() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestIgnoreBatteryOptimizations();
                }
            });
        }

        // ✅ حفظ بيانات التتبع ثم تشغيل خدمة الموقع
        @JavascriptInterface
        public void startTracking(final int userId, final String authToken, final String serverUrl) {
            // The portal check reads the WebView's current URL on the UI thread; token and server
            // URL are written only when non-empty, so empty values keep what is already stored,
            // while userId is always overwritten.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bridge == null || bridge.getWebView() == null || !isPortalUrl(bridge.getWebView().getUrl())) return;
                        SharedPreferences prefs = getSharedPreferences(BackgroundLocationService.PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(BackgroundLocationService.KEY_USER_ID, userId);
                        if (serverUrl != null && !serverUrl.isEmpty()) {
                            editor.putString(BackgroundLocationService.KEY_SERVER_URL, serverUrl);
                        }
                        if (authToken != null && !authToken.isEmpty()) {
                            editor.putString(BackgroundLocationService.KEY_AUTH_TOKEN, authToken);
                        }
                        editor.putBoolean(BackgroundLocationService.KEY_IS_ACTIVE, true);
                        editor.apply();

                        // Prefs are written before the start attempt, so deferred tracking started
                        // later by a permission result still finds them.
                        startTrackingServiceSafely();
                    } catch (Throwable t) {
                        android.util.Log.e(TAG, "Error in startTracking bridge: " + t.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopTracking() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Cleared first so a permission grant arriving after stop does not restart
                        // tracking.
                        pendingTrackingRequested = false;
                        SharedPreferences prefs = getSharedPreferences(BackgroundLocationService.PREFS_NAME, Context.MODE_PRIVATE);
                        prefs.edit().putBoolean(BackgroundLocationService.KEY_IS_ACTIVE, false).apply();

                        Intent intent = new Intent(MainActivity.this, BackgroundLocationService.class);
                        stopService(intent);
                        android.util.Log.i(TAG, "BackgroundLocationService stopped.");
                    } catch (Throwable t) {
                        android.util.Log.e(TAG, "Failed to stop BackgroundLocationService: " + t.getMessage());
                    }
                }
            });
        }

        /**
         * doNativePrint does its own hop to the UI thread.
         */
        @JavascriptInterface
        public void print() {
            doNativePrint();
        }

        /**
         * Only "print" and "exit" act; any other message, including null, is ignored.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            if ("print".equals(message)) {
                doNativePrint();
            } else if ("exit".equals(message)) {
                exitApp();
            }
        }

        /**
         * moveTaskToBack sends the whole task to the background instead of finishing the activity,
         * so the WebView and its page remain.
         */
        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        moveTaskToBack(true);
                    } catch (Throwable ignored) {}
                }
            });
        }

        @JavascriptInterface
        public void reconnectOnline() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bridge != null && bridge.getWebView() != null) {
                            // Falls back to the default portal page when no http(s) address has
                            // been recorded.
                            String targetUrl = (lastKnownOnlineUrl != null && lastKnownOnlineUrl.startsWith("http")) ? lastKnownOnlineUrl : DEFAULT_ONLINE_URL;
                            bridge.getWebView().loadUrl(targetUrl);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        }
    }
}
