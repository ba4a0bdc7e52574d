/*
 * Runs a foreground service that listens to GPS through two listeners, compares each fix with the
 * best one kept so far, and for each accepted fix stores coordinates and speed in global settings,
 * sends a message to the client's Messenger and uploads the position with the vehicle id through
 * the authenticated API. The Messenger arrives as an intent extra in onStartCommand. That method
 * also starts tracking and builds the notification builder and style that later callbacks reuse to
 * switch the ongoing notification between its available and unavailable texts. A connectivity
 * receiver registered in onCreate reports network loss and return. Upload failures are sorted by
 * exception type: network errors go to the interceptor with a reason, while a rejected login stops
 * tracking and blanks the stored credentials.
 */
package gr.norveto.totalschooldevelopmentdriver.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bugfender.sdk.Bugfender;
import com.crashlytics.android.Crashlytics;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;
import gr.norveto.totalschooldevelopmentdriver.activities.MainActivity;
import gr.norveto.totalschooldevelopmentdriver.pojos.DataPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.LocationPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.VehiclePojo;
import gr.norveto.totalschooldevelopmentdriver.retrofit.MyOauthInterceptor;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;
import gr.norveto.totalschooldevelopmentdriver.utilities.NetworkStateReceiver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

public class LocationManagerService extends Service implements NetworkStateReceiver.NetworkStateReceiverListener {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Request settings for the two listeners: the first asks for at least 3000 ms and 30 m between
     * fixes, the second for 60000 ms with no distance threshold, so fixes keep coming while the
     * vehicle stands still.
     */
    private static final int LOCATION_INTERVAL = 3000;
    private static final int LOCATION_MINUTE_INTERVAL = 1000 * 60;
    private static final float LOCATION_DISTANCE = 30f;
    private LocationManager mLocationManager = null;
    private boolean currentlyProcessingLocation = false;
    /**
     * How many milliseconds we will accept older location updates as valid
     */
    private static final int NEWER_FACTOR = 1000 * 60 * 2; //2 minutes old location still accepted
    private NotificationManager notificationManager;
    private final static int NOTIFICATION_ID = 42;
    private NotificationCompat.BigTextStyle bigTextStyle;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The fix that isBetterLocation compares against and replaces whenever it accepts one. Both
     * listeners share it, so their fixes compete with each other; it is null until the first fix,
     * which is always accepted.
     */
    private Location currentBestLocation;

    /**
     * Registered in onCreate and unregistered in onDestroy; it calls networkAvailable and
     * networkUnavailable on this service.
     */
    private NetworkStateReceiver networkStateReceiver;

    public LocationManagerService() {
    }

    @Override
    public void networkAvailable() {
        // Only logs and informs the interceptor; the notification returns to the available state
        // on the next successful upload or when GPS is enabled again, not here.
        showWarning(TAG, "Internet is back up");
        MyOauthInterceptor.networkAvailable(true);
    }


    /**
     * Static so other components can read it without binding; true from a successful startTracking
     * until stopLocationUpdates, and the upload callbacks check it before touching the
     * notification.
     */
    public static boolean isServiceRunning = false;
    /**
     * Client channel taken from the start intent; every status message (new location, bus info,
     * upload failure, lost network or GPS) is sent through it.
     */
    private Messenger messenger;

    @Override
    public void networkUnavailable() {
        showWarning(TAG, "Internet is down");
        MyOauthInterceptor.networkAvailable(false);

        // Reuses the builder and style created in onStartCommand and posts under the same id, so
        // the foreground notification is edited in place instead of a second one appearing.
        bigTextStyle.bigText(getString(R.string.location_unavailable_notification_text));
        notificationBuilder.setContentTitle(getString(R.string.location_unavailable_notification_title))
                .setContentText(getString(R.string.location_unavailable_notification_text))
                .setSmallIcon(R.drawable.ic_location_unav)
                .setStyle(bigTextStyle);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        // The message carries only its what code, no data.
        Message msg = new Message();
        msg.what = R.id.message_internet_connection_unavailable;
        try {
            this.messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two GPS listeners: one for frequent distance-based updates and one for minute-interval updates
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener("gps"),
            new LocationListener("gps")
    };


    @Override
    public IBinder onBind(Intent intent) {
        showDebug(TAG, "onBind");

        // Binding is not offered; clients reach the service only through the Messenger passed in
        // the start intent.
        return null;
    }

    /**
     * Starts GPS tracking if it is not already running and keeps the service in the
     * foreground with an ongoing notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips this and keeps whichever Messenger was stored before.
        if (intent != null) {
            this.messenger = intent.getParcelableExtra("messenger");
        }
        // startTracking sets this flag once both requests succeed and it is never cleared, so
        // repeated start commands do not register the two GPS listeners a second time, while a
        // start that failed (no location permission yet) is tried again on the next one. The
        // notification below is still rebuilt on every start.
        if (!currentlyProcessingLocation) {
            startTracking();
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // FLAG_UPDATE_CURRENT lets a repeated start update the existing PendingIntent for request
        // code 0 rather than create another; tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification starts in the unavailable state with the GPS-specific text; it turns to
        // available only after a successful upload or when GPS is enabled again.
        bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(getString(R.string.location_unavailable_notification_text_gps));

        notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setContentTitle(getString(R.string.location_unavailable_notification_title))
                .setContentText(getString(R.string.location_unavailable_notification_text_gps))
                .setStyle(bigTextStyle)
                .setSmallIcon(R.drawable.ic_location_unav)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        // Because every later notify call uses NOTIFICATION_ID, those calls change this foreground
        // notification.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        // If the system kills the service it restarts it with this same intent, so the Messenger
        // extra is delivered again.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Initialize the LocationManager and Listeners and subscribe for updates
     */

    public void startTracking() {
        showDebug(TAG, "startTracking");
        // The LocationManager is fetched only on the first call; retries from later start commands
        // reuse it.
        initializeLocationManager();
        try {

            // The two requests differ only in interval, distance and listener; stopLocationUpdates
            // later removes both by iterating the listener array.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListeners[0]);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MINUTE_INTERVAL, 0, mLocationListeners[1]);

            // These are set only when both requests succeed. After a SecurityException or a missing
            // provider they stay false, and the success and error callbacks then leave the
            // notification alone.
            isServiceRunning = true;
            currentlyProcessingLocation = true;
        } catch (SecurityException ex) {
            // Thrown when location permission has not been granted; the service stays in the
            // foreground without receiving fixes.
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            // Thrown when the device has no GPS provider.
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up here rather than in onStartCommand, so the receiver is registered once per
        // service instance however many start commands arrive.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showDebug(TAG, "onDestroy");
        // Runs before the receiver is unregistered; it also cancels the app's notifications and
        // clears isServiceRunning.
        stopLocationUpdates();
        stopForeground(true);
        stopSelf();
        // Detaches the listener, then unregisters, reversing the order used in onCreate.
        networkStateReceiver.removeListener(this);
        this.unregisterReceiver(networkStateReceiver);
    }

    private void stopLocationUpdates() {
        showInfo(TAG, "StopLocationUpdates ");
        // Null when startTracking never ran, in which case there are no listeners to remove.
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                // Each removal has its own try, so an exception on the first listener still lets
                // the second be removed.
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }
        // cancelAll removes every notification this app posted, not only NOTIFICATION_ID.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        } else {
            // Reached only when onStartCommand never ran in this instance, since that is where the
            // field is set.
            showWarning(TAG, "Notification manager was null, re-defining it and canceling notifications");
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            } else {
                showError(TAG, "Notification manager was null for a second time in a row, something is wrong!");
            }
        }
        // Once this is false, pending upload callbacks skip their notification updates, so a late
        // response cannot bring the notification back.
        isServiceRunning = false;
    }

    /**
     * Listener class to respond to location updates
     */
    private class LocationListener implements android.location.LocationListener {

        Location mLastLocation;

        private LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            showDebug(TAG, "New location found!! Better or worse?");
            // Both listeners feed the same comparison, so a minute-interval fix can be rejected in
            // favour of a fresher distance-based one, and the other way round.
            if (isBetterLocation(location, currentBestLocation)) {
                showDebug(TAG, "Better!");
                makeUseOfNewLocation(location);
            } else {
                showDebug(TAG, "Worse");
            }
        }

        private void makeUseOfNewLocation(Location location) {
            Bundle data = new Bundle();
            // Location is Parcelable, so the whole fix travels to the client in the Bundle.
            data.putParcelable("location", location);
            Message msg = null;
            try {
                msg = new Message();
                msg.what = R.id.message_new_location;
                msg.setData(data);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            showDebug(TAG, "onLocationChanged: ");
            showDebug(TAG, location.toString());
            // Coordinates are stored as strings by concatenation; the upload below reads them back
            // from GlobalSettings.
            GlobalSettings.setLatitude(location.getLatitude() + "");
            GlobalSettings.setLongitude(location.getLongitude() + "");
            // Example: a speed of 12.5 m/s is stored and uploaded as 45.0 km/h.
            float newSpeed = (float) (3.6 * location.getSpeed()); // m/s to km/h
            GlobalSettings.setSpeed(newSpeed);

            // The request runs on the IO scheduler and both callbacks run on the main thread,
            // where the notification and Messenger are used; each accepted fix starts its own
            // request.
            TotalSchoolDevelopmentDriver.getAuthTSDDApi().putLocation(GlobalSettings.getVehicleId(), new LocationPojo(GlobalSettings.getLatitude(),
                    GlobalSettings.getLongitude(), newSpeed + ""))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableSingleObserver<DataPojo<VehiclePojo>>() {
                        @Override
                        public void onSuccess(DataPojo<VehiclePojo> vehiclePojoDataPojo) {
                            // Each successful response refreshes the stored licence plate and bus
                            // number from the returned vehicle.
                            VehiclePojo data = vehiclePojoDataPojo.getData();
                            GlobalSettings.setLicensePlate(data.getLicencePlate());
                            GlobalSettings.setBusNumber(data.getName());

                            // The message carries only its what code, no data.
                            Message msg = new Message();
                            msg.what = R.id.message_new_bus_info;
                            try {
                                messenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            // Skipped once stopLocationUpdates has run, so a response arriving
                            // after shutdown does not repost the notification.
                            if (isServiceRunning) {
                                bigTextStyle.bigText(getString(R.string.location_notification_text));
                                notificationBuilder.setContentTitle(getString(R.string.location_notification_title))
                                        .setContentText(getString(R.string.location_notification_text))
                                        .setSmallIcon(R.drawable.ic_location_av)
                                        .setStyle(bigTextStyle);
                                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Every failure goes to Crashlytics before it is classified.
                            Crashlytics.logException(e);
                            // The three network failure types each pass a matching release reason
                            // to the interceptor; none of them stops tracking, so the next
                            // accepted fix tries the upload again.
                            if (e instanceof UnknownHostException) {
                                showWarning(TAG, "error: " + e);
                                MyOauthInterceptor.rebootLocks(MyOauthInterceptor.ReleaseReason.UNKNOWN_HOST);
                            } else if (e instanceof ConnectException) {
                                showWarning(TAG, "error: " + e);
                                //Couldn't connect to server.
                                MyOauthInterceptor.rebootLocks(MyOauthInterceptor.ReleaseReason.NETWORK_UNAVAILABLE);
                            } else if (e instanceof SocketTimeoutException) {
                                showWarning(TAG, "error: " + e);
                                MyOauthInterceptor.rebootLocks(MyOauthInterceptor.ReleaseReason.TIMEOUT);
                            } else if (e instanceof StringIndexOutOfBoundsException) {
                                // This exception type is handled as a logged-out user: tracking
                                // and the foreground state end, and the stored email, password and
                                // key are set to empty strings.
                                showError(TAG, "User been logged out but still trying to log location. Investigate and log him out again.");
                                stopLocationUpdates();
                                stopForeground(true);
                                stopSelf();
                                GlobalSettings.setEmail("");
                                GlobalSettings.setPassword("");
                                GlobalSettings.setAuthKey("");
                            } else {
                                showError(TAG, "error unknown: " + e);
                                // Among HTTP errors only 401 ends the session; other codes fall
                                // through to the notification and message below.
                                if (e instanceof HttpException) {
                                    if (((HttpException) e).code() == 401) {
                                        //Stop the service
                                        showError(TAG, "Our user has been kicked out of the authenticator which means the refresh has failed.");
                                        stopLocationUpdates();
                                        stopForeground(true);
                                        stopSelf();
                                        GlobalSettings.setEmail("");
                                        GlobalSettings.setPassword("");
                                        GlobalSettings.setAuthKey("");
                                    }
                                }
                            }

                            // After either logout branch stopLocationUpdates has cleared
                            // isServiceRunning, so only the non-fatal errors switch the
                            // notification to unavailable.
                            if (isServiceRunning) {

                                bigTextStyle.bigText(getString(R.string.location_unavailable_notification_text));
                                notificationBuilder.setContentTitle(getString(R.string.location_unavailable_notification_title))
                                        .setContentText(getString(R.string.location_unavailable_notification_text))
                                        .setSmallIcon(R.drawable.ic_location_unav)
                                        .setStyle(bigTextStyle);
                                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                            }

                            Bundle databundle = new Bundle();
                            // The Throwable is Serializable, so the client receives the actual
                            // exception; this message is sent even after a logout branch stopped
                            // the service.
                            databundle.putSerializable("error_data", e);
                            Message msg = new Message();
                            msg.what = R.id.message_failed_put_location;
                            msg.setData(databundle);
                            try {
                                messenger.send(msg);
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });

        }

        @Override
        public void onProviderDisabled(String provider) {
            showWarning(TAG, "onProviderDisabled: " + provider);
            showDebug(TAG, "Something wrong with location availability");
            // Only a disabled GPS provider changes the notification and notifies the client.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                // The notification update runs first; only the send can throw RemoteException.
                try {

                    bigTextStyle.bigText(getString(R.string.location_unavailable_notification_text));
                    notificationBuilder.setContentTitle(getString(R.string.location_unavailable_notification_title))
                            .setContentText(getString(R.string.location_unavailable_notification_text))
                            .setSmallIcon(R.drawable.ic_location_unav)
                            .setStyle(bigTextStyle);
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

                    Message msg = new Message();
                    msg.what = R.id.message_location_unavailable;
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            showDebug(TAG, "onProviderEnabled: " + provider);
            // Enabling GPS switches to the available notification at once, without waiting for a
            // fix or an upload.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                bigTextStyle.bigText(getString(R.string.location_notification_text));
                notificationBuilder.setContentTitle(getString(R.string.location_notification_title))
                        .setContentText(getString(R.string.location_notification_text))
                        .setSmallIcon(R.drawable.ic_location_av)
                        .setStyle(bigTextStyle);
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }

        /**
         * Status changes are ignored; availability is followed only through the enabled and
         * disabled callbacks.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // The parameter shadows the field; the caller passes the field, and every accepting branch
        // stores the new fix into the field, so accepting and replacing happen together.
        if (currentBestLocation == null) {
            this.currentBestLocation = location;
            return true;
        }

        // Check if the new location is newer in time
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // NEWER_FACTOR is 120000 ms. Example: a fix 150000 ms after the current one is
        // significantly newer and accepted whatever its accuracy; one 130000 ms before it is
        // rejected.
        boolean isSignificantlyNewer = timeDelta > NEWER_FACTOR;
        boolean isSignificantlyOlder = timeDelta < -NEWER_FACTOR;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location,
        // use the new location because the user has likely moved
        if (isSignificantlyNewer) {
            this.currentBestLocation = location;
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }



        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The float difference is truncated to int, so differences under one metre count as equal:
        // 5.8 against 5.2 gives 0, neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: a newer fix from the same provider that is 150 m less accurate still passes the
        // third branch; 250 m less accurate fails it.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // A more accurate fix wins even when it is older, provided it is within the two-minute
            // window checked above.
            this.currentBestLocation = location;
            return true;
        } else if (isNewer && !isLessAccurate) {
            // A newer fix with equal accuracy, including differences truncated to zero, is
            // accepted here.
            this.currentBestLocation = location;
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            this.currentBestLocation = location;
            return true;
        }
        // Older or same-time fixes that are not more accurate reach this point, and the current
        // best stays.
        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; a null and a non-null one do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    private void initializeLocationManager() {
        showDebug(TAG, "initializeLocationManager");
        // Fetched once and kept for the service's life; startTracking and stopLocationUpdates both
        // use this field.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void showDebug(String tag, String message) {
        // Local logcat output follows the application's LOGGING flag, independent of the remote
        // level.
        if (TotalSchoolDevelopmentDriver.LOGGING) {
            Log.d(tag, message);
        }
        // Remote debug output is sent only at level 0. Across the four helpers, level 0 sends
        // everything, 1 sends warnings and errors, any higher level sends only errors, and a
        // negative level sends nothing.
        if (GlobalSettings.getRemoteLogLevel() == 0) {
            Bugfender.d(tag, message);
        }
    }

    private void showError(String tag, String message) {
        if (TotalSchoolDevelopmentDriver.LOGGING) {
            Log.e(tag, message);
        }
        // Errors are sent remotely at any non-negative level.
        if (GlobalSettings.getRemoteLogLevel() >= 0) {
            Bugfender.e(tag, message);
        }
    }

    private void showInfo(String tag, String message) {
        if (TotalSchoolDevelopmentDriver.LOGGING) {
            Log.i(tag, message);
        }
        // Same remote threshold as debug output: level 0 only.
        if (GlobalSettings.getRemoteLogLevel() == 0) {
            Bugfender.i(tag, message);
        }
    }

    private void showWarning(String tag, String message) {
        if (TotalSchoolDevelopmentDriver.LOGGING) {
            Log.w(tag, message);
        }
        // Warnings go remotely at levels 0 and 1.
        if (GlobalSettings.getRemoteLogLevel() == 0 || GlobalSettings.getRemoteLogLevel() == 1) {
            Bugfender.w(tag, message);
        }
    }
}
