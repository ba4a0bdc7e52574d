/*
 * Shows the driver's live position, speed, bus number, licence plate and connection status, and
 * reacts to messages sent by LocationManagerService. onCreate binds the views through prepareUI,
 * sets up Firebase Analytics and Remote Config, and starts the service with a Messenger that wraps
 * the handler, so every service update arrives in handleMessage on the main thread. onResume
 * starts the service again if its isServiceRunning flag is false, and it fetches remote
 * configuration on each resume. The map arrives asynchronously in onMapReady; until then, location
 * messages only log to Crashlytics. Exit and logout both stop the service and finish, and logout
 * also blanks the stored credentials and token.
 */
package gr.norveto.totalschooldevelopmentdriver.activities;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bugfender.sdk.Bugfender;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.services.LocationManagerService;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

import retrofit2.HttpException;

public class MainActivity extends BaseActivity implements OnMapReadyCallback {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Remote Config keys are read after each fetch. Their fallback values come from
     * R.xml.remote_config_defaults, which is set in onCreate.
     */
    private static final String TEXT_LICENSE_CONFIG_KEY = "text_license_plate";
    private static final String TIMEOUT_CONFIG_KEY = "connectivity_timeout";
    private static final String LOG_LEVEL_CONFIG_KEY = "log_level";

    private TextView textViewBusNumber;
    private TextView textViewLicensePlate;
    private TextView textViewStatus;
    private TextView textViewSpeed;
    private TextView textViewVersion;
    private TextView textViewLicensePlateLabel;
    private GoogleMap mMap;
    private Marker marker;

    private Toast mToast;
    /**
     * Set while the location-unavailable dialog is showing, so repeated unavailable messages do
     * not stack dialogs. Only the dialog's two buttons clear it.
     */
    private boolean dialogVisible = false;

    /**
     * Tap counter for versionCheck. vRunnable sets it back to 0 when no tap arrives within 4
     * seconds.
     */
    private int versionTapCount = 0;
    private Handler vHandler = new Handler();
    private Runnable vRunnable;

    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig remoteConfig;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showDebug(TAG, "onCreate");

        setContentView(R.layout.activity_main);

        prepareUI();

        // Get Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode is off, so fetchRemoteConfigs keeps its one-hour cache expiration instead
        // of dropping to 0.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // With defaults set, the getters in fetchRemoteConfigs return values even if no fetch has
        // ever succeeded.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Initialize and start the service
        initAndStartTheService();

        // Data from local storage
        textViewLicensePlate.setText(GlobalSettings.getLicensePlate());
        // These are the stored values from the last login. They are replaced when a
        // message_new_bus_info message arrives.
        textViewBusNumber.setText(GlobalSettings.getBusNumber());

        // Version name
        textViewVersion.setText("v0.6.18");
    }

    private void fetchRemoteConfigs(){
        long cacheExpiration = 3600; // 1 hour in seconds
        // If in developer mode cacheExpiration is set to 0 so each fetch will
        // retrieve values from the service.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // cacheExpirationSeconds is set to cacheExpiration here, indicating the next fetch
        // request will use fetch data from the Remote Config service, rather than cached parameter values,
        // if cached parameter values are more than cacheExpiration seconds old.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Activation happens only on success. On failure the getters below keep
                        // returning the previously active values or the XML defaults.
                        if (task.isSuccessful()) {
                            showDebug(TAG, "Fetch successful");
                            // After config data is successfully fetched, it must be activated
                            // before newly fetched values are returned.
                            remoteConfig.activateFetched();
                        } else {
                            showDebug(TAG, "Fetch failed");
                        }
                        // Runs on both outcomes, so the label text, timeout and remote log level
                        // are refreshed after every fetch attempt.
                        textViewLicensePlateLabel.setText(remoteConfig.getString(TEXT_LICENSE_CONFIG_KEY));
                        // getLong is narrowed to int. A remote value outside the int range would
                        // wrap instead of failing.
                        GlobalSettings.setTimeout((int)remoteConfig.getLong(TIMEOUT_CONFIG_KEY));
                        GlobalSettings.setRemoteLogLevel((int)remoteConfig.getLong(LOG_LEVEL_CONFIG_KEY));
                    }
                });
    }

    /**
     * Called from onCreate, and from onResume when the service reports it is not running. The
     * Messenger is the service's only route back to this screen: every Message it sends is handled
     * in handleMessage.
     */
    private void initAndStartTheService() {
        Intent intent = new Intent(this, LocationManagerService.class);
        Messenger messenger = new Messenger(handler);
        intent.putExtra("messenger", messenger);
        startService(intent);
    }

    /**
     * Tap handler for the version label. The handler, toast and reset runnable are created lazily
     * on first use. Worked example: taps one to four raise the count from 0 to 4, and each tap
     * reschedules the 4-second reset. The fifth tap sees 4, resets the count to 0, cancels the
     * pending reset and shows the version toast. A pause longer than 4 seconds lets vRunnable
     * clear the count, so the sequence starts over.
     */
    public void versionCheck(View v){
        if(vHandler == null){
            vHandler = new Handler();
        }
        if(mToast == null){
            mToast = Toast.makeText(MainActivity.this, "v0.6.18", Toast.LENGTH_SHORT);
        }
        if(vRunnable == null){
            vRunnable = () -> {
                showError(TAG,"num to 0");
                versionTapCount = 0;
            };
        }

        if(versionTapCount==4) {
            versionTapCount = 0;
            vHandler.removeCallbacks(vRunnable);
            mToast.show();
        }else {
            versionTapCount +=1;
            // The old reset is removed before posting a new one, so only one pending reset exists
            // and the 4 seconds count from the latest tap.
            vHandler.removeCallbacks(vRunnable);
            vHandler.postDelayed(vRunnable, 4000);
        }
    }

    private void exit() {
        stopLocationService();
        finish();
    }

    /**
     * Stops the service before clearing the email, password and auth key, then closes this screen.
     * Callers that want the login screen must start LoginActivity themselves afterwards, as the
     * failure paths in handleMessage do.
     */
    private void logout() {
        stopLocationService();
        // Clear data
        GlobalSettings.setEmail("");
        GlobalSettings.setPassword("");
        GlobalSettings.setAuthKey("");

        finish();
    }

    public void stopLocationService() {
        Intent i = new Intent(this, LocationManagerService.class);
        stopService(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing the activity, so this
        // screen and the location service keep running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * message.what selects the case; unknown codes fall through the switch with no effect. Each
     * case that touches the UI first checks isFinishing, so a closing screen is not updated.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Throwable error = null;

            switch (message.what) {
                case R.id.message_new_location:
                    showDebug(TAG, "New location received!");

                    if (!isFinishing()) {
                        // The service places the Location in the message bundle under the key
                        // "location".
                        Location newLocation = message.getData().getParcelable("location");
                        LatLng latLng = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin));
                        // The previous pin is removed first, so at most one marker is on the map.
                        if (marker != null) {
                            marker.remove();
                        }
                        if(mMap != null) {
                            marker = mMap.addMarker(markerOptions);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        }else{
                            Crashlytics.logException(new NullPointerException("nMap was null but still trying to update it!"));
                            // Leaves the switch early, so the speed text is not updated until the
                            // map is ready.
                            break;
                        }
                        // Location.getSpeed is in metres per second, and multiplying by 3.6 gives
                        // km/h. For example, 10 m/s becomes 36 km/h.
                        textViewSpeed.setText(getString(R.string.speed_kmh, newLocation.getSpeed() * 3.6));
                    }
                    break;
                case R.id.message_location_unavailable:
                    showDebug(TAG, "Unavailable location");

                    // The flag is set before the dialog is built, so a second unavailable message
                    // that arrives while the dialog is up is ignored.
                    if (!isFinishing() && !dialogVisible) {
                        dialogVisible = true;

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.custom_dialog_confirmation, null);
                        dialogBuilder.setView(dialogView);
                        dialogBuilder.setCancelable(false);

                        TextView dialogMessageTextView = dialogView.findViewById(R.id.textViewDialogMessage);
                        dialogMessageTextView.setText(getString(R.string.location_unavailable_gps));

                        Dialog locationDialog = dialogBuilder.show();
                        // OK opens the system location settings and clears the flag, so a later
                        // unavailable message can show the dialog again.
                        locationDialog.findViewById(R.id.layoutOk).setOnClickListener((v) -> {
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsOptionsIntent);
                            dialogVisible = false;
                            locationDialog.dismiss();
                        });
                        locationDialog.findViewById(R.id.layoutCancel).setOnClickListener((v) -> {
                            // Cancel stops the service and finishes this screen through exit.
                            exit();
                            dialogVisible = false;
                            locationDialog.dismiss();
                        });
                    }
                    break;

                case R.id.message_new_bus_info:
                    showDebug(TAG, "New bus info!");

                    if (!isFinishing()) {
                        textViewBusNumber.setText(GlobalSettings.getBusNumber());
                        textViewLicensePlate.setText(GlobalSettings.getLicensePlate());
                        // ONLY STATUS INDICATOR
                        textViewStatus.setText(getString(R.string.status_online));
                    }


                    break;
                case R.id.message_failed_put_location:
                    showDebug(TAG, "Put Location Failed");

                    if (!isFinishing()) {
                        textViewStatus.setText(getString(R.string.status_offline));

                        // The service attaches the Throwable under the key "error_data".
                        Bundle errorBundle = message.getData();
                        if (errorBundle != null) {
                            error = (Throwable) errorBundle.getSerializable("error_data");
                        }
                        // The failure is reported to Crashlytics, Firebase Analytics and, when the
                        // remote log level is 0 or higher, Bugfender, before deciding whether to
                        // log out.
                        Crashlytics.logException(error);
                        // SEND ERROR OBJECT TO FIREBASE
                        Bundle bundle = new Bundle();
                        bundle.putString("reason", error.getLocalizedMessage());
                        mFirebaseAnalytics.logEvent("put_failed", bundle);
                        // LOGGING WITH BUGFENDER
                        if (GlobalSettings.getRemoteLogLevel() >= 0) {
                            Bugfender.w(TAG, "PUT_FAILED. Why?: " + error.getLocalizedMessage());
                        }

                        // Logout on null pointer
                        if(error instanceof NullPointerException){
                            Bundle bundleErr = new Bundle();
                            bundleErr.putString("reason_logout", error.getLocalizedMessage());
                            bundleErr.putString("reason_type", "null_pointer_exception");
                            mFirebaseAnalytics.logEvent("logout", bundleErr);
                            if (GlobalSettings.getRemoteLogLevel() >= 0) {
                                Bugfender.e(TAG, "Logging out because of null_pointer_exception");
                            }
                            logout();
                            Toast.makeText(MainActivity.this, "Something wrong, please login again", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }

                        // Logout on HTTP errors other than connectivity and server errors
                        if(error instanceof HttpException) {
                            String toastText;
                            int statusCode = ((HttpException) error).code();

                            // ignore connectivity error
                            if(statusCode == 800){
                                return;
                            }

                            // ignore server error
                            if(statusCode >= 500) {
                                return;
                            }

                            toastText = getString(R.string.some_error_login);

                            Bundle bundleErr = new Bundle();
                            bundleErr.putString("reason_logout", error.getLocalizedMessage());
                            bundleErr.putString("reason_type", "http_exception");
                            mFirebaseAnalytics.logEvent("logout", bundleErr);
                            if (GlobalSettings.getRemoteLogLevel() >= 0) {
                                Bugfender.e(TAG, "Logging out because of http_exception ("+statusCode+")");
                            }
                            logout();
                            Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    break;
                case R.id.message_internet_connection_unavailable:
                    if (!isFinishing()) {
                        // This message only changes the status text; the other views keep their
                        // last values.
                        textViewStatus.setText(getString(R.string.status_offline));
                    }

                    break;
            }
        }
    };


    @Override
    protected void prepareUI() {
        // The views can be found only after setContentView has run, which is why onCreate calls
        // prepareUI after it.
        textViewBusNumber = findViewById(R.id.textViewBusNumber);
        textViewLicensePlate = findViewById(R.id.textViewLicensePlate);
        textViewSpeed = findViewById(R.id.textViewSpeed);
        textViewStatus = findViewById(R.id.textViewStatus);
        textViewVersion = findViewById(R.id.textViewVersion);
        textViewLicensePlateLabel = findViewById(R.id.textViewLicensePlateLabel);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later with the map. Until then, mMap stays null.
        mapFragment.getMapAsync(this);

        // The logout button opens a dialog with three choices: exit (stop the service and finish),
        // log out and exit (also clear the credentials), or cancel.
        findViewById(R.id.layoutLogout).setOnClickListener((v) -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.custom_dialog_logout, null);
            dialogBuilder.setView(dialogView);
            Dialog logoutDialog = dialogBuilder.show();

            logoutDialog.findViewById(R.id.layoutExit).setOnClickListener((view) -> {
                exit();
                logoutDialog.dismiss();
            });

            logoutDialog.findViewById(R.id.layoutLogoutAndExit).setOnClickListener((view) -> {
                Bundle bundle = new Bundle();
                bundle.putString("reason_logout", "manual");
                bundle.putString("reason_type", "manual");
                mFirebaseAnalytics.logEvent("logout", bundle);
                // This debug line is written only at log level 0, while the failure paths in
                // handleMessage log at any level of 0 or higher.
                if (GlobalSettings.getRemoteLogLevel() == 0) {
                    Bugfender.d(TAG, "Logging out manually");
                }
                logout();
                logoutDialog.dismiss();
            });

            logoutDialog.findViewById(R.id.layoutCancel).setOnClickListener((view) -> {
                logoutDialog.dismiss();
            });
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The camera starts at this fixed point until the first location message moves it.
        LatLng defaultPosition = new LatLng(39.1409588, 24.5296861);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(defaultPosition));
    }

    /**
     * Runs on every return to the foreground. Within the one-hour cache window, the fetch is
     * served from cached values.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showDebug(TAG, "onResume");

        // initAndStartTheService
        if(!LocationManagerService.isServiceRunning) {
            initAndStartTheService();
        }
        fetchRemoteConfigs();
    }
}
