/*
 * Checks when BootReceiver starts BackgroundLocationService. It does so after a boot or quick-boot
 * broadcast, and only when the stored session is active, the user id is not 0, and background
 * location is granted. session() writes those prefs and grants permissions; grants add up across
 * calls within one test.
 */
package com.obdano.distro.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdano.distro.services.BackgroundLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    /**
     * Both this action and ACTION_BOOT_COMPLETED must resume the session.
     */
    private static final String QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON";

    private final Application app = RuntimeEnvironment.getApplication();

    private void session(boolean active, int userId, String... granted) {
        app.getSharedPreferences(BackgroundLocationService.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(BackgroundLocationService.KEY_IS_ACTIVE, active)
            .putInt(BackgroundLocationService.KEY_USER_ID, userId)
            .apply();
        shadowOf(app).grantPermissions(granted);
    }

    /**
     * Broadcasts through the application, idles so the receiver runs, then returns the next
     * recorded service start, or null.
     */
    private Intent bootAndNextStartedService(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootResumesAnActiveSessionWithBackgroundPermission() {
        session(true, 7, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, QUICKBOOT}) {
            Intent started = bootAndNextStartedService(action);
            assertEquals(BackgroundLocationService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void bootStartsNothingWithoutBackgroundPermissionAnActiveSessionOfARealUserOrTheBootAction() {
        session(true, 7, Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(bootAndNextStartedService(Intent.ACTION_BOOT_COMPLETED));
        // Grants add up, so fine and background location are both held from here. Only the
        // inactive flag blocks this start.
        session(false, 7, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertNull(bootAndNextStartedService(Intent.ACTION_BOOT_COMPLETED));
        // User id 0 blocks the start even though the session is active and both permissions are
        // held.
        session(true, 0);
        assertNull(bootAndNextStartedService(QUICKBOOT));
        session(true, 7);
        // With every other condition met, calling onReceive directly with a non-boot action still
        // starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
