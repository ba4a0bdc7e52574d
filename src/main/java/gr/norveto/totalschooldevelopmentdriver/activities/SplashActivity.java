/*
 * Entry screen that requests fine-location permission and then routes to MainActivity or
 * LoginActivity. If the location service is already running it goes straight to the main screen.
 * Otherwise, a stored email starts a background login that chains the token, user and vehicle
 * requests and saves the vehicle data to GlobalSettings before routing. goToNextScreen keeps the
 * splash visible for at least SPLASH_DURATION milliseconds from onCreate. When the permission
 * prompt is shown, the flow continues from onRequestPermissionsResult through proceed.
 */
package gr.norveto.totalschooldevelopmentdriver.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;
import gr.norveto.totalschooldevelopmentdriver.interfaces.RequestPermissionsCallback;
import gr.norveto.totalschooldevelopmentdriver.pojos.DataPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.DriverPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginRequestDto;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginResponseDto;
import gr.norveto.totalschooldevelopmentdriver.pojos.UserResponsePojo;
import gr.norveto.totalschooldevelopmentdriver.services.LocationManagerService;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;
import gr.norveto.totalschooldevelopmentdriver.utilities.PermissionsHelper;

import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Minimum time, in milliseconds, that the splash stays on screen.
     */
    private static final int SPLASH_DURATION = 1000;
    private Handler handler = new Handler();

    /**
     * timeStart is recorded in onCreate and timeEnd when routing begins; their difference sets how
     * long goToNextScreen sleeps.
     */
    private long timeStart;
    private long timeEnd;

    private PermissionsHelper permissionsHelper;
    /**
     * Kept so onDestroy can dispose of the login chain if it is still pending.
     */
    private DisposableSingleObserver disposableSingleObserver;

    private enum NextScreen {
        LOGIN,
        MAIN
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        timeStart = System.currentTimeMillis();


        permissionsHelper = new PermissionsHelper(SplashActivity.this,
            getString(R.string.request_persmissions),
            getString(R.string.request_persmissions_forbidden_by_user),
            new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION
            });
        // A false result proceeds at once. A true one only logs here, and routing waits for
        // onRequestPermissionsResult.
        boolean requestPermissionResult = permissionsHelper.requestPermissions();

        if(!requestPermissionResult) {
            proceed();
        } else {
            showDebug(TAG, "Something wrong");
        }
    }

    /**
     * Routing order: a running service goes to the main screen; otherwise a non-empty stored email
     * triggers login; an empty one goes to the login screen.
     */
    private void proceed() {
        // If in background?
        if (LocationManagerService.isServiceRunning) {
            goToNextScreen(NextScreen.MAIN);
            // Else I either have a stored email or not
        } else {
            // I have a stored email
            if (!GlobalSettings.getEmail().equals("")) {
                login();
                // Else: LOGIN
            } else {
                goToNextScreen(NextScreen.LOGIN);
            }
        }
    }

    /**
     * Three requests run in order. The login response's access and refresh tokens are stored, and
     * the authenticated API is built from the access token; the next two calls use that API.
     * getUser returns the driver id that is passed to getVehicle. Work runs on the io scheduler,
     * and results are delivered on the main thread.
     */
    private void login() {
        // Login, get USER RESPONSE and then VEHICLE
        TotalSchoolDevelopmentDriver
            .getTSDDApi()
            .login(
                new LoginRequestDto(
                    "password",
                    GlobalSettings.getEmail(),
                    GlobalSettings.getPassword(),
                    getString(R.string.client_secret)
                ))
            .flatMap(new Function<LoginResponseDto, SingleSource<DataPojo<UserResponsePojo>>>() {
                @Override
                public SingleSource<DataPojo<UserResponsePojo>> apply(LoginResponseDto loginResponse) throws Exception {
                    String accessToken = loginResponse.getAccessToken();

                    GlobalSettings.setAuthKey(accessToken);
                    GlobalSettings.setRefreshToken(loginResponse.getRefreshToken());
                    // Must run before getAuthTSDDApi, so that getUser and getVehicle carry the new
                    // access token.
                    TotalSchoolDevelopmentDriver.createAuthenticatedTSDService(accessToken);

                    return TotalSchoolDevelopmentDriver
                            .getAuthTSDDApi()
                            .getUser();
                }
            })
            .flatMap(new Function<DataPojo<UserResponsePojo>, SingleSource<DataPojo<DriverPojo>>>() {
                @Override
                public SingleSource<DataPojo<DriverPojo>> apply(DataPojo<UserResponsePojo> userResponsePojo) throws Exception {
                    showDebug(TAG, "Driver id: " + userResponsePojo.getData().getTypeUserId());

                    return TotalSchoolDevelopmentDriver
                            .getAuthTSDDApi()
                            .getVehicle(userResponsePojo.getData().getTypeUserId());
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(disposableSingleObserver = new DisposableSingleObserver<DataPojo<DriverPojo>>() {
                @Override
                public void onSuccess(DataPojo<DriverPojo> driverPojoDataPojo) {
                    showDebug(TAG, "Vehicle id: " + driverPojoDataPojo.getData().getId());

                    // The vehicle id, name and licence plate are nested inside the driver's
                    // vehicle data. MainActivity later shows the name as the bus number, together
                    // with the plate.
                    GlobalSettings.setVehicleId(driverPojoDataPojo.getData().getVehicleDataPojo().getData().getId());
                    GlobalSettings.setBusNumber(driverPojoDataPojo.getData().getVehicleDataPojo().getData().getName());
                    GlobalSettings.setLicensePlate(driverPojoDataPojo.getData().getVehicleDataPojo().getData().getLicencePlate());

                    goToNextScreen(NextScreen.MAIN);
                }

                @Override
                public void onError(Throwable e) {
                    showError(TAG, "Error: " + e);

                    // Offline
                    if(e instanceof UnknownHostException){
                        Toast.makeText(SplashActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                        goToNextScreen(NextScreen.MAIN);
                    }else{
                        // error, goToLogin
                        goToNextScreen(NextScreen.LOGIN);
                    }
                }
            });
    }


    /**
     * Worked example: if 300 ms have passed since onCreate, a background thread sleeps 700 ms and
     * then posts the navigation; at 1000 ms or more, it posts immediately. Both paths post through
     * handler, which was created on the main thread, so startActivity runs there. If the sleep is
     * interrupted, no navigation is posted.
     */
    private void goToNextScreen(final NextScreen nextScreen) {
        timeEnd = System.currentTimeMillis();
        Log.d(TAG, "SLEEP? Time was:" + (timeEnd - timeStart));
        if (timeEnd - timeStart < SPLASH_DURATION) {
            Log.d(TAG, "SLEEP? Yes, have a nap!");
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep((SPLASH_DURATION - (timeEnd - timeStart)));

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                switch (nextScreen) {
                                    case LOGIN:
                                        goToLoginScreen();
                                        break;
                                    case MAIN:
                                        goToMainScreen();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        // NAPPING
                    }
                }
            }.start();
        } else {
            Log.d(TAG, "No, do not SLEEP");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (nextScreen) {
                        case LOGIN:
                            goToLoginScreen();
                            break;
                        case MAIN:
                            goToMainScreen();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * finish removes the splash, so Back from the next screen does not return here.
     */
    private void goToMainScreen() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToLoginScreen() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void prepareUI() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Prevent leaks, and navigation from a screen that is gone
        if(disposableSingleObserver != null) {
            disposableSingleObserver.dispose();
        }
    }


    // Permissions Result
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On success the normal routing starts through proceed. On failure the permission is
        // requested again.
        permissionsHelper.requestPermissionsCallback(requestCode, permissions, grantResults, new RequestPermissionsCallback() {
            @Override
            public void onSuccess() {
                showDebug(TAG, "Success with permissions. Proceed");

                // Initialize stuff
                proceed();
            }

            @Override
            public void onFailure() {
                showDebug(TAG, "Fail with Permissions");

                // A false result only logs. proceed is called only from onCreate or from
                // onSuccess.
                boolean requestAgain = permissionsHelper.requestPermissions();
                if(!requestAgain) {
                    showDebug(TAG, "error but try again");
                }
            }
        });
    }
}
