/*
 * Robolectric tests of the login screen. Before each test, a local backend is started on the port
 * of the app's base URL and the activity is created; after each test the backend is stopped. The
 * first test covers field validation, the button's state, and a successful login that opens the
 * main screen with the vehicle data stored. The second test shows that a rejected password leaves
 * the user on the login screen with an error dialog.
 */
package gr.norveto.totalschooldevelopmentdriver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.TestSupport;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Backend backend;
    private LoginActivity login;

    @Before
    public void start() throws Exception {
        // 3,600,000 ms is one hour, so no token expires while a test runs.
        backend = TestSupport.startBackend(3_600_000);
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void stop() {
        // Stopped after every test so that the next test's backend can bind the same port.
        backend.stop();
    }

    /**
     * Sets both fields, and the screen reacts to each text change: the assertions below check the
     * button and the error messages right after typing, with no click in between.
     */
    private void type(String email, String password) {
        ((EditText) login.findViewById(R.id.editTextEmailLogin)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPasswordLogin)).setText(password);
    }

    /**
     * Returns the drawable resource the button's background was inflated from, which tells the
     * active style from the inactive one.
     */
    private int buttonBackground() {
        return shadowOf(login.findViewById(R.id.buttonLogin).getBackground()).getCreatedFromResId();
    }

    @Test
    public void validAccountEnablesButtonAndLogsIntoMainWithVehicleData() throws Exception {
        // "driver@" is not a valid email and the password is empty, so both fields must show an
        // error and the button must not be clickable.
        type("driver@", "");
        assertFalse(login.findViewById(R.id.buttonLogin).isClickable());
        assertEquals(R.drawable.states_round_button_inactive, buttonBackground());
        assertEquals("Λάθος Email!", ((EditText) login.findViewById(R.id.editTextEmailLogin)).getError().toString());
        assertEquals("Κενό Password!", ((EditText) login.findViewById(R.id.editTextPasswordLogin)).getError().toString());

        type(TestSupport.EMAIL, TestSupport.PASSWORD);
        assertTrue(login.findViewById(R.id.buttonLogin).isClickable());
        assertEquals(R.drawable.states_round_button, buttonBackground());

        login.findViewById(R.id.buttonLogin).performClick();
        // Fails after ten seconds if no activity has been started, or if the one started is not
        // MainActivity.
        TestSupport.awaitNext(login, MainActivity.class);
        // Vehicle id, bus number and plate are values from the backend's stub data, stored by the
        // login flow.
        assertEquals("12", GlobalSettings.getVehicleId());
        assertEquals("12", GlobalSettings.getBusNumber());
        assertEquals("KHX-4521", GlobalSettings.getLicensePlate());
        assertEquals(TestSupport.EMAIL, GlobalSettings.getEmail());
    }

    @Test
    public void wrongPasswordShowsAuthenticationError() throws Exception {
        type(TestSupport.EMAIL, "wrong-password");
        login.findViewById(R.id.buttonLogin).performClick();

        // The request runs off the main thread, so the looper is run until a dialog appears rather
        // than checked only once.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.authentication_error),
                ((TextView) dialog.findViewById(R.id.textViewDialogMessage)).getText().toString());
        // Failed authentication must keep the login screen open so the user can try again.
        assertFalse(login.isFinishing());
    }
}
