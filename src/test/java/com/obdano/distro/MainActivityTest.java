package com.obdano.distro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void openApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void openingTheAppLoadsThePortalIntoAConfiguredWebView() {
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getGeolocationEnabled());
        controller.pause().stop().start();
        String ua = settings.getUserAgentString();
        assertTrue(ua.endsWith(" ObdanoApp/1.2"));
        assertEquals(ua.indexOf("ObdanoApp"), ua.lastIndexOf("ObdanoApp"));

        ShadowWebView shadowWebView = shadowOf(webView);
        assertTrue(shadowWebView.getJavascriptInterface("AndroidNativeBridge") instanceof MainActivity.AndroidNativeBridge);
        assertEquals(MainActivity.class, shadowWebView.getWebChromeClient().getClass().getEnclosingClass());
        assertEquals(MainActivity.class, shadowWebView.getWebViewClient().getClass().getEnclosingClass());
        assertEquals("https://erp-portal.example/", shadowWebView.getLastLoadedUrl());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(asked.contains(Manifest.permission.POST_NOTIFICATIONS));
    }
}
