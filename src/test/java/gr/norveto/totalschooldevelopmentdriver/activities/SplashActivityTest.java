package gr.norveto.totalschooldevelopmentdriver.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import gr.norveto.totalschooldevelopmentdriver.TestSupport;
import gr.norveto.totalschooldevelopmentdriver.services.LocationManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void serviceNotRunning() {
        LocationManagerService.isServiceRunning = false;
    }

    @Test
    public void withoutStoredEmailAsksForLocationThenOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        TestSupport.grantLocation(splash);
        TestSupport.awaitNext(splash, LoginActivity.class);
    }
}
