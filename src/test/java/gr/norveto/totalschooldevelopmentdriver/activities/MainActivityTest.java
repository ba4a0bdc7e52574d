/*
 * Robolectric tests of the main screen for a driver who is already logged in: credentials and a
 * token are placed in GlobalSettings before the activity is built, and no backend is started here.
 * They cover the three choices in the logout dialog and the back key, the five-tap version toast,
 * and the remote config defaults that are applied on resume.
 */
package gr.norveto.totalschooldevelopmentdriver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.TestSupport;
import gr.norveto.totalschooldevelopmentdriver.services.LocationManagerService;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void loggedIn() {
        // The static flag outlives any single test, so it is reset to keep an earlier test's value
        // from changing what the activity does.
        LocationManagerService.isServiceRunning = false;
        GlobalSettings.setEmail(TestSupport.EMAIL);
        GlobalSettings.setPassword(TestSupport.PASSWORD);
        GlobalSettings.setAuthKey("a-stored-access-token");
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Every call opens a new dialog, so a returned dialog is used for one choice only.
     */
    private Dialog logoutDialog(MainActivity activity) {
        activity.findViewById(R.id.layoutLogout).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void logoutDialogCancelsExitsOrLogsOutAndBackMovesTaskToBack() {
        // Cancel only closes the dialog and leaves the activity running.
        Dialog dialog = logoutDialog(main);
        dialog.findViewById(R.id.layoutCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // Exit stops the location service and finishes the activity, but keeps the stored email.
        logoutDialog(main).findViewById(R.id.layoutExit).performClick();
        assertEquals(LocationManagerService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(TestSupport.EMAIL, GlobalSettings.getEmail());

        // A new activity is needed because main is already finishing.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        // Logout-and-exit also clears email, password and auth key, each to an empty string.
        logoutDialog(again).findViewById(R.id.layoutLogoutAndExit).performClick();
        assertTrue(again.isFinishing());
        assertEquals("", GlobalSettings.getEmail());
        assertEquals("", GlobalSettings.getPassword());
        assertEquals("", GlobalSettings.getAuthKey());

        MainActivity third = Robolectric.setupActivity(MainActivity.class);
        // Back is consumed (true is returned) and sends the task to the background instead of
        // finishing the activity.
        assertTrue(third.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(third).isTaskMovedToBack());
    }

    @Test
    public void versionTappedFiveTimesShowsTheVersion() {
        // Four taps must not show anything; the toast appears only on the fifth.
        for (int tap = 0; tap < 4; tap++) {
            main.findViewById(R.id.textViewVersion).performClick();
        }
        assertNull(ShadowToast.getLatestToast());
        main.findViewById(R.id.textViewVersion).performClick();
        // Shows the version string with a leading "v".
        assertEquals("v0.6.18", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteConfigDefaultsSetPlateLabelTimeoutAndLogLevelOnResume() throws Exception {
        TextView label = main.findViewById(R.id.textViewLicensePlateLabel);
        TestSupport.await(() -> label.getText().toString().equals("License plate"));
        assertEquals(20, GlobalSettings.getTimeout());
        assertEquals(1, GlobalSettings.getRemoteLogLevel());
    }
}
