/*
 * End-to-end tests of location tracking. Before each test, a driver logs in through the login
 * screen against a local backend, the main screen opens, the location service is built from the
 * intent that screen started, and the shadow location manager is kept for feeding fixes. Each test
 * then drives GPS fixes, provider switches, connectivity broadcasts or permission changes. It
 * checks the screen, the map, the notification with id 42, the backend's stored location, and
 * logging out when an upload is refused.
 */
package gr.norveto.totalschooldevelopmentdriver.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.TestSupport;
import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;
import gr.norveto.totalschooldevelopmentdriver.activities.LoginActivity;
import gr.norveto.totalschooldevelopmentdriver.activities.MainActivity;
import gr.norveto.totalschooldevelopmentdriver.retrofit.MyOauthInterceptor;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerServiceTest {
    private Backend backend;
    private MainActivity main;
    private LocationManagerService service;
    private ShadowLocationManager gps;

    @Before
    public void logInAndStartTracking() throws Exception {
        // The static flag would otherwise carry over from an earlier test and change how the
        // service starts.
        LocationManagerService.isServiceRunning = false;
        // Clears any offline state that a connectivity test left in the interceptor's static flag.
        MyOauthInterceptor.networkAvailable(true);
        backend = TestSupport.startBackend(3_600_000);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Granted before login so that the service started after it can register for location
        // updates.
        TestSupport.grantLocation(login);
        ((EditText) login.findViewById(R.id.editTextEmailLogin)).setText(TestSupport.EMAIL);
        ((EditText) login.findViewById(R.id.editTextPasswordLogin)).setText(TestSupport.PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        main = TestSupport.awaitNext(login, MainActivity.class);
        Intent start = shadowOf(main.getApplication()).getNextStartedService();
        // Robolectric does not run started services itself, so the intent is taken from the
        // application and the service is created and started with startId 1.
        service = Robolectric.buildService(LocationManagerService.class, start).create().startCommand(0, 1).get();
        gps = shadowOf(main.getSystemService(LocationManager.class));
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Always the same coordinates and a speed of 10 m/s; 10 × 3.6 gives the "36.0 km/h" and the
     * stored speed "36.0" expected below.
     */
    private static Location fix(long time, float accuracy, String provider) {
        Location location = new Location(provider);
        location.setLatitude(39.3621);
        location.setLongitude(22.942);
        location.setSpeed(10f);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private String notificationTitle() {
        // Reads the notification posted under id 42 and returns its title, which tells "tracking"
        // from "location unavailable".
        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(42);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsFixIsUploadedAndShownOnTheScreen() throws Exception {
        gps.simulateLocation(fix(System.currentTimeMillis(), 5f, LocationManager.GPS_PROVIDER));
        // The upload runs off the main thread, so the looper is run until the status text shows
        // online.
        TestSupport.await(() -> text(R.id.textViewStatus).equals(main.getString(R.string.status_online)));

        assertEquals("36.0 km/h", text(R.id.textViewSpeed));
        assertEquals("12", text(R.id.textViewBusNumber));
        assertEquals("KHX-4521", text(R.id.textViewLicensePlate));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        // One marker at the fix, with the camera centred on it.
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(22.942, map[0].getMarkers().get(0).getPosition().longitude, 0);
        assertEquals(39.3621, map[0].getCamera().target.latitude, 0);
        assertEquals(main.getString(R.string.location_notification_title), notificationTitle());
        // Reads the vehicle back from the backend, so the check covers what was really uploaded
        // and not only what the screen shows.
        Object stored = TotalSchoolDevelopmentDriver.getAuthTSDDApi().getVehicle("7").blockingGet()
                .getData().getVehicleDataPojo().getData().getLocation();
        // Every value is stored as a string, in the key order latitude, longitude, speed.
        assertEquals("{\"latitude\":\"39.3621\",\"longitude\":\"22.942\",\"speed\":\"36.0\"}", new Gson().toJson(stored));
    }

    /** The device's check: location updates need the location permission. */
    @Implements(LocationManager.class)
    public static class PermissionCheckingLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, android.location.LocationListener listener) {
            // The permission is checked on every request, so a denial made after setup is
            // respected.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = PermissionCheckingLocationManager.class)
    public void trackingStartsWhenTheServiceIsStartedAgainAfterLocationIsGranted() {
        // Stops the service started in setup, so that only the restarted one registers listeners.
        service.onDestroy();
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent start = new Intent(main, LocationManagerService.class);
        ServiceController<LocationManagerService> restarted = Robolectric.buildService(LocationManagerService.class, start).create().startCommand(0, 1);
        // With the permission denied, the start must register no listener and must not crash on
        // the SecurityException.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second start command with startId 2, now that the permission is held, must start
        // tracking.
        restarted.startCommand(0, 2);
        // Two listeners are registered at once, and the service's running flag is set.
        assertEquals(2, gps.getLocationUpdateListeners().size());
        assertTrue(LocationManagerService.isServiceRunning);
    }

    @Test
    public void betterLocationRules() {
        // twoMinutes is 120,000 ms, the limit past which age alone decides.
        long now = System.currentTimeMillis(), twoMinutes = 2 * 60 * 1000;
        Location best = fix(now, 20f, LocationManager.GPS_PROVIDER);
        assertTrue("first fix", service.isBetterLocation(best, null));
        // 120,001 ms newer is past the limit, so it wins even though 500 m is far worse than 20 m.
        assertTrue("much newer, less accurate", service.isBetterLocation(fix(now + twoMinutes + 1, 500f, "network"), best));
        // 120,001 ms older loses even though 1 m is more accurate than 20 m.
        assertFalse("much older, more accurate", service.isBetterLocation(fix(now - twoMinutes - 1, 1f, LocationManager.GPS_PROVIDER), best));
        // 1 s older but 10 m against 20 m: more accurate wins within the limit.
        assertTrue("older, more accurate", service.isBetterLocation(fix(now - 1000, 10f, LocationManager.GPS_PROVIDER), best));
        // 1 s newer with equal accuracy wins, whatever the provider.
        assertTrue("newer, as accurate", service.isBetterLocation(fix(now + 1000, 20f, "network"), best));
        // 1 s newer and 130 m less accurate is still accepted, but only because the provider is
        // the same.
        assertTrue("newer, less accurate, same provider", service.isBetterLocation(fix(now + 1000, 150f, LocationManager.GPS_PROVIDER), best));
        // Same numbers as above, but from a different provider, so it is rejected.
        assertFalse("newer, less accurate, other provider", service.isBetterLocation(fix(now + 1000, 150f, "network"), best));
        // A 230 m loss of accuracy is past the limit that 130 m stays under, so the provider no
        // longer matters.
        assertFalse("newer, much less accurate", service.isBetterLocation(fix(now + 1000, 250f, LocationManager.GPS_PROVIDER), best));
        // Nothing is newer or more accurate, so the new fix does not replace the old one.
        assertFalse("same time and accuracy", service.isBetterLocation(fix(now, 20f, LocationManager.GPS_PROVIDER), best));
    }

    @Test
    public void uploadRefusedAfterFailedRefreshStopsTrackingAndLogsOut() throws Exception {
        backend.stop();
        // The new server has its own token state, so both the upload and the refresh that follows
        // are refused.
        backend = TestSupport.startBackend(3_600_000); // a new server knows none of the tokens
        gps.simulateLocation(fix(System.currentTimeMillis(), 5f, LocationManager.GPS_PROVIDER));

        // The refused upload must end in the login screen, with the credentials cleared and all
        // location listeners removed.
        TestSupport.awaitNext(main, LoginActivity.class);
        assertEquals("", GlobalSettings.getEmail());
        assertEquals("", GlobalSettings.getPassword());
        assertEquals("", GlobalSettings.getAuthKey());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        // The service must also have cleared its running flag.
        assertFalse(LocationManagerService.isServiceRunning);
    }

    @Test
    public void uploadForUnknownVehicleLogsOut() throws Exception {
        // The backend has no vehicle under this id, so the upload fails.
        GlobalSettings.setVehicleId("404");
        gps.simulateLocation(fix(System.currentTimeMillis(), 5f, LocationManager.GPS_PROVIDER));

        TestSupport.awaitNext(main, LoginActivity.class);
        assertEquals("", GlobalSettings.getEmail());
        // The notification switches to "unavailable" before the logout.
        assertEquals(main.getString(R.string.location_unavailable_notification_title), notificationTitle());
    }

    @Test
    public void gpsDisabledAsksForLocationSettingsAndEnabledIsAvailableAgain() throws Exception {
        // Turning off GPS must bring up a dialog and the "unavailable" notification.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.location_unavailable_notification_title), notificationTitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK sends the user to the system's location source settings.
        dialog.findViewById(R.id.layoutOk).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS back on restores the tracking notification.
        TestSupport.await(() -> notificationTitle().equals(main.getString(R.string.location_notification_title)));

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Waits for a dialog other than the first one, that is, one shown for the second
        // switch-off.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != dialog);
        // Cancel stops the location service and finishes the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutCancel).performClick();
        assertEquals(LocationManagerService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void connectivityLossTellsInterceptorNotificationAndScreen() throws Exception {
        // Reads the interceptor's private static flag by reflection, so the test can see whether
        // calls are being dropped.
        Field dropCalls = MyOauthInterceptor.class.getDeclaredField("dropCalls");
        dropCalls.setAccessible(true);
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored afterwards.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No active network and a connectivity broadcast: the screen shows offline, the
        // interceptor drops calls, and the notification says "unavailable".
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await(() -> text(R.id.textViewStatus).equals(main.getString(R.string.status_offline)));
        assertTrue(dropCalls.getBoolean(null));
        assertEquals(main.getString(R.string.location_unavailable_notification_title), notificationTitle());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network must clear the flag again.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // BooleanSupplier cannot throw a checked exception, so the IllegalAccessException from
        // reflection is wrapped in an AssertionError.
        TestSupport.await(() -> {
            try {
                return !dropCalls.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }
}
