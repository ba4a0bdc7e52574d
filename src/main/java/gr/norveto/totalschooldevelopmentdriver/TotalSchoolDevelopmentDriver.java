/*
 * Sets up process-wide state when the app starts: it stores itself in a static field, initializes
 * Firebase, builds two Retrofit clients for the base URL and, on Android O and later, registers a
 * low-importance notification channel. Static getters then hand out the instance, its application
 * context and the two clients. onCreate must have run before any static getter or createService is
 * used, because they read instance. createAuthenticatedTSDService can be called again later to
 * swap in a client that carries a different key. Each client keeps the timeout GlobalSettings gave
 * when it was built, so a new timeout reaches only clients built afterwards.
 */
package gr.norveto.totalschooldevelopmentdriver;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.firebase.FirebaseApp;

import gr.norveto.totalschooldevelopmentdriver.retrofit.MyOauthInterceptor;
import gr.norveto.totalschooldevelopmentdriver.retrofit.TotalSchoolDevelopmentDriverApi;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class TotalSchoolDevelopmentDriver extends Application {
    public static final boolean LOGGING = true;

    /**
     * Set in onCreate; it stays null until the framework has created the Application, so
     * getMasterContext and createService throw a NullPointerException if they are reached earlier.
     */
    private static TotalSchoolDevelopmentDriver instance;
    /**
     * Plain client without the interceptor, built once in onCreate and never replaced.
     */
    private static TotalSchoolDevelopmentDriverApi tsddApi;
    /**
     * Replaced as a whole on each createAuthenticatedTSDService call, so a caller that kept the
     * old reference goes on using the old key.
     */
    private static TotalSchoolDevelopmentDriverApi authTsddApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the createService calls below, which read the base URL string through
        // instance.
        instance = this;
        FirebaseApp.initializeApp(this);

        // A fresh builder for each client keeps the interceptor added below off this unauthorized
        // client.
        tsddApi = createService(new OkHttpClient.Builder());
        // Built right away from whatever key GlobalSettings holds at startup, so getAuthTSDDApi
        // never returns null once onCreate has finished.
        createAuthenticatedTSDService(GlobalSettings.getAuthKey());

        // NotificationChannel exists only from API 26 on; below that no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static TotalSchoolDevelopmentDriver getInstance() {
        return instance;
    }

    public static Context getMasterContext() {
        return instance.getApplicationContext();
    }

    /**
     * Reports the connectivity state at the moment of the call: false when there is no active
     * network, or when there is one that is not connected.
     */
    public boolean haveNetworkConnection() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The service without authorization, for login and token refresh.
     */
    public static TotalSchoolDevelopmentDriverApi getTSDDApi() {
        return tsddApi;
    }

    public static TotalSchoolDevelopmentDriverApi getAuthTSDDApi() {
        return authTsddApi;
    }

    /**
     * Each call builds a new OkHttp client and Retrofit service, rather than changing the key
     * inside the existing one.
     */
    public static void createAuthenticatedTSDService(String authKey) {
        authTsddApi = createService(new OkHttpClient.Builder().addInterceptor(new MyOauthInterceptor(authKey)));
    }

    /**
     * Applies the same timeout in seconds to connect, read and write, adds RxJava 2 call adapters
     * and Gson conversion, then turns the API interface into a working implementation.
     */
    private static TotalSchoolDevelopmentDriverApi createService(OkHttpClient.Builder client) {
        // Read on every build; for example, a value of 20 gives each client 20-second connect,
        // read and write timeouts.
        int timeout = GlobalSettings.getTimeout();
        return new Retrofit.Builder()
                .baseUrl(instance.getString(R.string.base_url))
                .client(client.connectTimeout(timeout, TimeUnit.SECONDS)
                        .readTimeout(timeout, TimeUnit.SECONDS)
                        .writeTimeout(timeout, TimeUnit.SECONDS)
                        .build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TotalSchoolDevelopmentDriverApi.class);
    }
}
