/*
 * Robolectric tests of the splash screen's start-up choices. With no stored account, it asks for
 * fine location and then opens login. With a stored account, it logs in against a local backend
 * and opens main, or falls back to login when the server rejects the password. A denied permission
 * leads to a dialog that opens the app's system settings. A final test calls PermissionsHelper
 * directly and checks that a partial grant does not count as success.
 */
package gr.norveto.totalschooldevelopmentdriver.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import backend.Backend;

import gr.norveto.totalschooldevelopmentdriver.TestSupport;
import gr.norveto.totalschooldevelopmentdriver.interfaces.RequestPermissionsCallback;
import gr.norveto.totalschooldevelopmentdriver.services.LocationManagerService;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;
import gr.norveto.totalschooldevelopmentdriver.utilities.PermissionsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Reset before each test so that an earlier test's running service does not change the
     * start-up path.
     */
    @Before
    public void serviceNotRunning() {
        LocationManagerService.isServiceRunning = false;
    }

    @Test
    public void withoutStoredEmailAsksForLocationThenOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash must request exactly one permission, fine location, as soon as it is set up.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // No backend is running here, so reaching login shows that this path makes no network
        // call.
        TestSupport.grantLocation(splash);
        TestSupport.awaitNext(splash, LoginActivity.class);
    }

    @Test
    public void storedAccountLogsInByItselfAndOpensMain() throws Exception {
        // Only this test needs the server, and the finally block stops it even when an assertion
        // fails.
        Backend backend = TestSupport.startBackend(3_600_000);
        try {
            GlobalSettings.setEmail(TestSupport.EMAIL);
            GlobalSettings.setPassword(TestSupport.PASSWORD);
            SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
            // Granting location is what lets the splash go on to its automatic login.
            TestSupport.grantLocation(splash);
            TestSupport.awaitNext(splash, MainActivity.class);
            // The plate comes from the vehicle data that the automatic login stored.
            assertEquals("KHX-4521", GlobalSettings.getLicensePlate());

            // The backend does not know this password, so the automatic login fails; the location
            // permission granted above is still held by the application, so it is not granted
            // again.
            GlobalSettings.setPassword("changed-on-the-server");
            splash = Robolectric.setupActivity(SplashActivity.class);
            TestSupport.awaitNext(splash, LoginActivity.class);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void deniedPermissionEndsInDialogThatOpensAppSettings() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Request code 1 with a denial, just as the system would deliver it.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so the looper is run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package through a "package:" URI.
        assertEquals("package:" + splash.getPackageName(), settings.getDataString());
        // The splash finishes after sending the user to settings.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void permissionsArePassedOnlyWhenAllAreGranted() {
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both location permissions are requested; the two strings are passed empty.
        PermissionsHelper helper = new PermissionsHelper(Robolectric.setupActivity(SplashActivity.class), "", "", both);
        boolean[] granted = new boolean[1];
        // One result is granted and one is denied, so onSuccess must not run.
        helper.requestPermissionsCallback(PermissionsHelper.PERMISSION_ALL, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, new RequestPermissionsCallback() {
                    @Override
                    public void onSuccess() {
                        granted[0] = true;
                    }

                    @Override
                    public void onFailure() {
                    }
                });
        assertFalse(granted[0]);
    }
}
