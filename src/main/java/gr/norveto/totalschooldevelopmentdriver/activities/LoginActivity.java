/*
 * Sign-in screen. It requests location permission and enables the login button only while the
 * email matches an address pattern and the password is non-empty. On click it stores the
 * credentials and runs chained requests on an IO thread: token, then user, then vehicle. On
 * success the tokens and vehicle details go to GlobalSettings and MainActivity replaces this
 * screen. On failure the error is logged and HTTP errors are shown in a dialog. prepareUI must run
 * before the click listener is attached, since it finds the button, and onDestroy disposes the two
 * subscriptions held here.
 */
package gr.norveto.totalschooldevelopmentdriver.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.jakewharton.rxbinding2.widget.RxTextView;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;
import gr.norveto.totalschooldevelopmentdriver.pojos.DataPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.DriverPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginRequestDto;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;
import gr.norveto.totalschooldevelopmentdriver.utilities.PermissionsHelper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import retrofit2.HttpException;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    private EditText editTextEmailLogin, editTextPasswordLogin;
    private View buttonLogin;
    /**
     * Receives the combined validation result; combineLatestEvents creates it during prepareUI in
     * onCreate, which onDestroy relies on when it disposes it without a null check.
     */
    private DisposableSubscriber<Boolean> disposableObserver = null;
    private Flowable<CharSequence> emailChangeObservable, passwordChangeObservable;

    /**
     * Subscription to the login chain; disposing it in onDestroy stops onSuccess or onError from
     * running against a destroyed activity.
     */
    private DisposableSingleObserver disposableSingleObserver;
    private ProgressBar progressBar;

    private PermissionsHelper permissionsHelper;
    public Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_test);

        // Prepare UI
        prepareUI();

        // Create permissions helper
        permissionsHelper = new PermissionsHelper(this, getString(R.string.request_persmissions), getString(R.string.request_persmissions_forbidden_by_user), new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        });

        // Request for permissions
        permissionsHelper.requestPermissions();

        // Fill in application version number
        TextView textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText("v0.6.18");

        // Button Click Behaviour
        buttonLogin.setOnClickListener(view -> {
            // The email is stored trimmed but the password exactly as typed, the same values
            // login() reads again from the fields.
            showDebug(TAG, "Clicked!!");

            // Persist email
            GlobalSettings.setEmail(editTextEmailLogin.getText().toString().trim());

            // Persist password
            GlobalSettings.setPassword(editTextPasswordLogin.getText().toString());

            // Login
            login();
        });
        // Must come after setOnClickListener, which makes the view clickable again. The button
        // starts inactive and stays so until both fields have been edited, because each text
        // stream skips its initial value.
        activateButton(false);
    }

    /**
     * Chains three calls: the token request carries the grant type, the entered credentials and
     * the client secret; the user lookup follows, then the vehicle lookup keyed by the user's
     * typeUserId. Work runs on the IO scheduler and results arrive on the main thread, where the
     * views are touched.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void login() {
        // Display progress bar
        showProgressBar();

        // Call login API
        TotalSchoolDevelopmentDriver.getTSDDApi().login(
                new LoginRequestDto(
                        "password",
                        editTextEmailLogin.getText().toString().trim(),
                        editTextPasswordLogin.getText().toString(),
                        getString(R.string.client_secret)
                )
        ).flatMap(dto -> {
            // The tokens are stored and the authenticated service is rebuilt before getAuthTSDDApi
            // is called, so the user request is made through the service created with this access
            // token.
            final String authKey = dto.getAccessToken();

            // Persist auth key
            GlobalSettings.setAuthKey(authKey);

            // Persist refresh token
            GlobalSettings.setRefreshToken(dto.getRefreshToken());

            // Update authenticated service generator
            TotalSchoolDevelopmentDriver.createAuthenticatedTSDService(authKey);

            // Call req user info API
            return TotalSchoolDevelopmentDriver.getAuthTSDDApi().getUser();
        }).flatMap(pojo -> {
            // The typeUserId from the user response is the id passed to the vehicle request.
            showDebug(TAG, "Driver id: " + pojo.getData().getTypeUserId());

            // Call get vehicle info API
            return TotalSchoolDevelopmentDriver.getAuthTSDDApi().getVehicle(pojo.getData().getTypeUserId());
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(disposableSingleObserver = new DisposableSingleObserver<DataPojo<DriverPojo>>() {
                // The vehicle id, name and licence plate come from the nested vehicle data; the
                // driver's own id is only logged. finish removes the login screen, so Back from
                // MainActivity does not return here.
                @Override
                public void onSuccess(DataPojo<DriverPojo> pojo) {
                    // Hide progress bar
                    hideProgressBar();

                    // Inspect response
                    showDebug(TAG, "Vehicle id: " + pojo.getData().getId());

                    // Persist vehicle id
                    GlobalSettings.setVehicleId(pojo.getData().getVehicleDataPojo().getData().getId());

                    // Persist bus id
                    //Bus number is the name of the vehicle
                    GlobalSettings.setBusNumber(pojo.getData().getVehicleDataPojo().getData().getName());

                    // Persist bus license plate
                    GlobalSettings.setLicensePlate(pojo.getData().getVehicleDataPojo().getData().getLicencePlate());

                    // Forward user to next screen
                    Intent intentMainActivity = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intentMainActivity);
                    finish();
                }

                // Any failure anywhere in the chain lands here. Only HttpException produces a
                // dialog; other errors, such as connection failures, are logged but show the user
                // nothing beyond the hidden progress bar.
                @Override
                public void onError(Throwable error) {
                    // Hide progress bar
                    hideProgressBar();

                    showError(TAG, "Error: " + error + " for user: " + editTextEmailLogin.getText().toString().replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*"));
                    // Once the activity is finishing, the Crashlytics report and the dialog are
                    // skipped, so no dialog is built on a closing screen.
                    if(isFinishing()) {
                        return;
                    }

                    // Report exception to Crashalytics
                    Crashlytics.logException(new Exception("Got the exception while logging in: " + error.getMessage() + " for user: " + editTextEmailLogin.getText().toString().replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*")));

                    if(error instanceof HttpException) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                        final View alertDialogView = getLayoutInflater().inflate(R.layout.custom_dialog_confirmation, null);
                        alertDialog.setView(alertDialogView);
                        final TextView text_message = alertDialogView.findViewById(R.id.textViewDialogMessage);

                        // Status 401 gets the authentication message; every other HTTP status gets
                        // the generic login error.
                        switch(((HttpException) error).code()) {
                            case 401:
                                text_message.setText(getString(R.string.authentication_error));
                                break;
                            default:
                                text_message.setText(getString(R.string.some_error_login));
                                break;
                        }

                        // The buttons are looked up on the shown dialog: OK only dismisses it, and
                        // the cancel option of the shared confirmation layout is hidden.
                        Dialog dialog = alertDialog.show();

                        ((TextView) dialog.findViewById(R.id.textViewLayoutOk)).setText(android.R.string.ok);

                        dialog.findViewById(R.id.layoutOk).setOnClickListener(view -> dialog.dismiss());
                        dialog.findViewById(R.id.layoutCancel).setVisibility(View.GONE);
                    }
                }
            }
        );
    }

    @Override
    protected void prepareUI() {
        progressBar = findViewById(R.id.progressBar);

        // Init toast
        mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

        editTextEmailLogin = findViewById(R.id.editTextEmailLogin);
        editTextPasswordLogin = findViewById(R.id.editTextPasswordLogin);
        buttonLogin = findViewById(R.id.buttonLogin);

        // skip(1) drops the current text that RxTextView emits on subscription, so empty fields
        // are not flagged as errors at startup. LATEST keeps only the newest text if the
        // subscriber falls behind.
        emailChangeObservable = RxTextView.textChanges(editTextEmailLogin)
            .skip(1)
            .toFlowable(BackpressureStrategy.LATEST);
        passwordChangeObservable = RxTextView.textChanges(editTextPasswordLogin)
            .skip(1)
            .toFlowable(BackpressureStrategy.LATEST);

        combineLatestEvents();
    }

    /**
     * combineLatest first emits only after both fields have changed once, then re-validates on
     * every change to either field. The subscriber maps each result straight onto the button state
     * and ignores errors and completion.
     */
    private void combineLatestEvents() {
        // Combine multiple rx observables
        disposableObserver = new DisposableSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean validated) {
                if(validated) {
                    activateButton(true);
                } else {
                    activateButton(false);
                }
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }
        };
        Flowable.combineLatest(emailChangeObservable, passwordChangeObservable, (email, password) -> {
            // Boolean indicators
            boolean isLoginValid = true;
            // The email must be non-empty and match Android's EMAIL_ADDRESS pattern. The password
            // only needs to be non-empty, so a single space passes.
            boolean isEmailValid = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
            boolean isPasswordValid = !TextUtils.isEmpty(password);

            // Handle email error
            if(!isEmailValid) {
                editTextEmailLogin.setError("Λάθος Email!");
            }

            // Handle password error
            if(!isPasswordValid) {
                editTextPasswordLogin.setError("Κενό Password!");
            }

            // Handle globally validation
            if(!isEmailValid || !isPasswordValid) {
                isLoginValid = false;
            }
            return isLoginValid;
        }).subscribe(disposableObserver);
    }

    /**
     * The background and clickability change together; clickability is what actually blocks the
     * click listener.
     */
    private void activateButton(boolean activate) {
        if(activate) {
            buttonLogin.setBackground(ContextCompat.getDrawable(this, R.drawable.states_round_button));
            buttonLogin.setClickable(true);
        } else {
            buttonLogin.setBackground(ContextCompat.getDrawable(this, R.drawable.states_round_button_inactive));
            buttonLogin.setClickable(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        showDebug(TAG, "Destroyed, disposing subscribers!");

        // Prevent leaks
        disposableObserver.dispose();
        // The login observer exists only after the first click, hence the null check here.
        if(disposableSingleObserver != null) {
            disposableSingleObserver.dispose();
        }
    }

    /**
     * The null check lets this be called before prepareUI has found the bar; bringToFront draws it
     * above its sibling views.
     */
    public void showProgressBar() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
        }
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the form does not shift when loading ends.
     */
    public void hideProgressBar() {
        if(progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
