/*
 * Drives MainActivity under Robolectric and checks its WebView setup, the JavaScript object
 * registered as AndroidNativeBridge, geolocation prompts, printing, error recovery, permission and
 * battery requests and renderer-crash handling. Each test calls open() first, which builds the
 * activity and fills the activity, controller and webView fields. The helpers client(),
 * lastRequestedPermissions() and fail() read those fields, so they must not run before open(). The
 * static installWebViewPackage is shared with TrackingTest, which calls it from its own setup.
 */
package com.obdano.distro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdano.distro.stubs.ShadowPrintManager;
import com.obdano.distro.stubs.ShadowPrintingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the activity is expected to load on start. Tests also use it as the allowed
     * geolocation origin and as the failing main-frame URL.
     */
    private static final String PORTAL = "https://erp-portal.example/";
    /**
     * The bundled page the WebView is expected to show after a main-frame network error. It is a
     * local file URL, so it loads without network.
     */
    private static final String RECOVERY = "file:///android_asset/public/index.html";
    /**
     * Both location permissions, in the order the activity is expected to request them. The
     * assertEquals checks against lastRequestedPermissions() depend on this order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every open(), so a test that opens twice works on the second activity
     * afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /** Capacitor reads the installed system WebView's version at start; Robolectric has none installed. */
    @Before
    public void installSystemWebView() {
        installWebViewPackage();
    }

    /**
     * Package-visible and static so TrackingTest can register the same WebView package before
     * building its activity.
     */
    static void installWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /**
     * setup() runs the activity through create, start, resume and visible. The method then returns
     * whatever the activity registered under the JavaScript name AndroidNativeBridge: null if
     * nothing was registered, and a ClassCastException if another type was.
     */
    private MainActivity.AndroidNativeBridge open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        return (MainActivity.AndroidNativeBridge) shadowOf(webView).getJavascriptInterface("AndroidNativeBridge");
    }

    /**
     * Only the most recent requestPermissions call is kept, so a test checking two requests must
     * assert after each one.
     */
    private List<String> lastRequestedPermissions() {
        return Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * A minimal request for feeding onReceivedError. Only the URL and the main-frame flag vary;
     * the method is always GET with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Carries just the error code, plus a description built from it.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error " + code; }
        };
    }

    /**
     * Reports the error to the activity's own WebViewClient. It then runs the main looper, so work
     * the client queued on the main thread finishes before the test reads the last loaded URL.
     */
    private void fail(String url, boolean mainFrame, int code) {
        client().onReceivedError(webView, request(url, mainFrame), error(code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingTheAppLoadsThePortalIntoAConfiguredWebView() {
        open();
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getGeolocationEnabled());
        // Pausing, stopping and starting again lets the next assertions check that the user-agent
        // suffix appears once, not once per start.
        controller.pause().stop().start();
        String ua = settings.getUserAgentString();
        assertTrue(ua.endsWith(" ObdanoApp/1.2"));
        assertEquals(ua.indexOf("ObdanoApp"), ua.lastIndexOf("ObdanoApp"));

        ShadowWebView shadowWebView = shadowOf(webView);
        assertTrue(shadowWebView.getJavascriptInterface("AndroidNativeBridge") instanceof MainActivity.AndroidNativeBridge);
        // Both clients are only required to be classes nested in MainActivity, not any particular
        // one.
        assertEquals(MainActivity.class, shadowWebView.getWebChromeClient().getClass().getEnclosingClass());
        assertEquals(MainActivity.class, client().getClass().getEnclosingClass());
        assertEquals(PORTAL, shadowWebView.getLastLoadedUrl());
        // With nothing granted, opening the app asks for location and notifications in one
        // request.
        assertTrue(lastRequestedPermissions().containsAll(Arrays.asList(LOCATION)));
        assertTrue(lastRequestedPermissions().contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void geolocationPromptAllowsTheOriginAndAsksForLocation() {
        // Notifications are granted first, so the request recorded after the prompt holds exactly
        // the two location permissions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        // Three slots for the origin, allow and retain values the callback receives.
        final Object[] answer = new Object[3];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PORTAL, (origin, allow, retain) -> {
            answer[0] = origin;
            answer[1] = allow;
            answer[2] = retain;
        });
        // The portal origin is allowed but not retained.
        assertEquals(Arrays.asList(PORTAL, true, false), Arrays.asList(answer));
        assertEquals(Arrays.asList(LOCATION), lastRequestedPermissions());

        // Any other origin is refused. This callback captures only the allow flag, which must end
        // up false.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ads.example/", (origin, allow, retain) -> answer[1] = allow);
        assertEquals(false, answer[1]);
    }

    @Test
    public void printHandsTheWebViewDocumentToThePrintManager() {
        MainActivity.AndroidNativeBridge bridge = open();
        // Finishing a page load makes the client evaluate a script that routes window.print to the
        // bridge. Idling lets that evaluation be recorded.
        client().onPageFinished(webView, PORTAL);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.print = function()"));
        assertTrue(script.contains("window.AndroidNativeBridge.print();"));

        // The direct method and the "print" message must each submit one job, so two jobs are
        // expected.
        bridge.print();
        bridge.postMessage("print");
        List<ShadowPrintManager.Job> jobs = ShadowPrintManager.getJobs();
        assertEquals(2, jobs.size());
        for (ShadowPrintManager.Job job : jobs) {
            // The job name must match exactly, including its Arabic text.
            assertEquals("مسار ERP - طباعة المستند", job.name);
            // The adapter from ShadowPrintingWebView records which WebView created it. This proves
            // each job prints the activity's own WebView.
            assertSame(webView, ((ShadowPrintingWebView.Document) job.adapter).webView);
        }
    }

    @Test
    public void mainFrameNetworkErrorsShowTheRecoveryScreenAtMostOnceInThreeSeconds() {
        open();
        // A subresource failure and a main-frame ERROR_BAD_URL both leave the portal as the last
        // loaded URL.
        fail(PORTAL + "logo.png", false, WebViewClient.ERROR_HOST_LOOKUP);
        fail(PORTAL, true, WebViewClient.ERROR_BAD_URL);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());

        // A main-frame host-lookup failure switches the WebView to the recovery page.
        fail(PORTAL, true, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(RECOVERY, shadowOf(webView).getLastLoadedUrl());

        // The clock is not advanced here, so a second network failure right after the first stays
        // on the portal.
        webView.loadUrl(PORTAL);
        fail(PORTAL, true, WebViewClient.ERROR_CONNECT);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void reconnectLoadsTheLastOnlineAddress() {
        MainActivity.AndroidNativeBridge bridge = open();
        // PORTAL + "a" becomes the last online address. The later onPageFinished for the recovery
        // page must not replace it, so reconnectOnline() returns to PORTAL + "a".
        client().onPageFinished(webView, PORTAL + "a");
        fail(PORTAL + "a", true, WebViewClient.ERROR_IO);
        client().onPageFinished(webView, RECOVERY);
        assertEquals(RECOVERY, shadowOf(webView).getLastLoadedUrl());

        bridge.reconnectOnline();
        assertEquals(PORTAL + "a", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void exitMovesTheTaskToTheBack() {
        open().exitApp();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The second open() builds a new activity, so this check covers the "exit" message on that
        // instance.
        open().postMessage("exit");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void nativePermissionRequestAsksOnlyForWhatIsMissing() {
        // Everything is granted before open(), so the start-up request is skipped. Location is
        // then denied, leaving requestNativePermissions() exactly one group to ask for.
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.AndroidNativeBridge bridge = open();
        shadowOf(app).denyPermissions(LOCATION);
        bridge.requestNativePermissions();
        assertEquals(Arrays.asList(LOCATION), lastRequestedPermissions());

        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.requestNativePermissions();
        // With location granted again and notifications denied, only notifications remain to ask
        // for.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), lastRequestedPermissions());
    }

    @Test
    public void batteryExemptionIsRequestedOnlyWhenNotExempt() {
        MainActivity.AndroidNativeBridge bridge = open();
        // Drops activities started during open(), so the next one read is the one
        // requestBatteryOptimization() starts.
        shadowOf(activity).clearNextStartedActivities();
        bridge.requestBatteryOptimization();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals(Uri.parse("package:com.obdano.distro"), started.getData());

        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Once the power manager reports the app's package as exempt, no settings screen is
        // started.
        shadowOf(powerManager).setIgnoringBatteryOptimizations("com.obdano.distro", true);
        bridge.requestBatteryOptimization();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rendererCrashDropsTheWebViewAndRecreatesTheActivity() {
        open();
        boolean handled = client().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        // Returning true tells the WebView the crash was handled, so Android does not kill the app
        // process.
        assertTrue(handled);
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // The activity is not destroyed at once; it is recreated only after the main looper runs.
        assertFalse(controller.get().isDestroyed());

        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the controller holds a new activity instance.
        assertNotSame(activity, controller.get());
    }
}
