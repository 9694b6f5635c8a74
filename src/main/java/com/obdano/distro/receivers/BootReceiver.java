package com.obdano.distro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obdano.distro.services.BackgroundLocationService;

/**
 * Obdano ERP Zero-Drop Auto-Start Receiver:
 * Listens for OS-level "BOOT_COMPLETED" events.
 * When the Android device restarts, the running tracking service is gone.
 * This receiver catches the boot signal and checks if the merchandiser was tracking before the shutdown.
 * If yes, it spawns BackgroundLocationService immediately to resume tracking with zero manual taps.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "ObdanoBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no context or intent is ignored rather than treated as a boot.
        if (context == null || intent == null) return;

        try {
            String action = intent.getAction();
            // The standard boot action and the quick-boot action string are handled identically;
            // any other action falls through and does nothing.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
                
                Log.i(TAG, "Device reboot detected: " + action);
                
                // On Android 14+, starting the location foreground service from a boot receiver
                // requires the 'ACCESS_BACKGROUND_LOCATION' runtime permission, so skip the auto-start
                // when it has not been granted.
                if (!BackgroundLocationService.hasBackgroundLocationPermission(context)) {
                    Log.d(TAG, "Background location permission not granted; skipping boot auto-start to comply with Android 14+.");
                    return;
                }

                // Check if there was an active tracking session before the shutdown
                SharedPreferences prefs = context.getSharedPreferences(BackgroundLocationService.PREFS_NAME, Context.MODE_PRIVATE);
                // Both defaults are chosen so that a fresh install or cleared data never triggers
                // an auto-start.
                boolean wasActive = prefs.getBoolean(BackgroundLocationService.KEY_IS_ACTIVE, false);
                int userId = prefs.getInt(BackgroundLocationService.KEY_USER_ID, 0);

                // Resumes only when a session was flagged active and a positive user id was
                // stored; an id of 0 or below counts as no session.
                if (wasActive && userId > 0) {
                    Log.i(TAG, "User " + userId + " was actively tracking. Auto-starting BackgroundLocationService.");
                    
                    // The intent carries no extras, so the service keeps using the user, server
                    // URL and token already stored in the shared preferences.
                    Intent serviceIntent = new Intent(context, BackgroundLocationService.class);
                    
                    // Start the foreground service
                    ContextCompat.startForegroundService(context, serviceIntent);
                }
            }
        } catch (Throwable e) {
            // Every failure, including errors thrown by the service start, ends here so the
            // receiver never crashes; only the message is logged.
            Log.e(TAG, "Failed to auto-start service on boot: " + e.getMessage());
        }
    }
}
