// Starts the app as its host would: SplashActivity under Robolectric, against the backend at the app's
// base URL. The host's part only: it grants the location permission as a user would, lets the app run
// (the screens and the service it starts), then prints the screen reached and the texts it shows.
// Run: mvn -B test -Dtest=AppLauncher [-Demail=ACCOUNT -Dpassword=PASSWORD]
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.norveto.totalschooldevelopmentdriver.activities.SplashActivity;
import gr.norveto.totalschooldevelopmentdriver.services.LocationManagerService;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        GlobalSettings.setEmail(System.getProperty("email", ""));
        GlobalSettings.setPassword(System.getProperty("password", ""));
        Activity screen = Robolectric.setupActivity(SplashActivity.class);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(screen.getApplication()).grantPermissions(location);
        screen.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        for (long lastChange = System.currentTimeMillis(); System.currentTimeMillis() - lastChange < 3000; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                lastChange = System.currentTimeMillis();
            }
            Intent service = shadowOf(screen.getApplication()).getNextStartedService();
            if (service != null && !LocationManagerService.isServiceRunning) {
                Robolectric.buildService(LocationManagerService.class, service).create().startCommand(0, 1);
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
