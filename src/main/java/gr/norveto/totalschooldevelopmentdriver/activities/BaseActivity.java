/*
 * Base for activities: subclasses must supply prepareUI, and two static helpers write to logcat
 * only when the application LOGGING flag is set.
 */
package gr.norveto.totalschooldevelopmentdriver.activities;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bugfender.sdk.Bugfender;

import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

public abstract class BaseActivity extends AppCompatActivity {
    abstract protected void prepareUI();

    protected static void showDebug(final String TAG, final String message) {
        if(!TotalSchoolDevelopmentDriver.LOGGING) {
            return;
        }

        Log.d(TAG, message);
    }

    protected static void showError(final String TAG, final String message) {
        if(TotalSchoolDevelopmentDriver.LOGGING) {
            Log.e(TAG, message);
        }

        // Bugfender reporting does not depend on the LOGGING flag, so errors are sent whenever the
        // remote log level is zero or higher.
        if(GlobalSettings.getRemoteLogLevel() >= 0) {
            Bugfender.e(TAG, message);
        }
    }
}
