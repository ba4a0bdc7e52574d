package gr.norveto.totalschooldevelopmentdriver.retrofit;

import android.os.Bundle;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginRequestDto;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginResponseDto;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Call;

/**
 * Adds the bearer token and JSON headers to every call and logs failed responses. On a 401 one
 * call at a time refreshes the token while other 401 calls wait, then they retry.
 */
public class MyOauthInterceptor implements Interceptor {
    public enum ReleaseReason {TIMEOUT, NETWORK_UNAVAILABLE, UNKNOWN_HOST}

    private static final String TAG = "MyOauthInterceptor";
    private String authKey;
    /**
     * Static, so every instance shares it. It starts open, and only calls that got a 401 ever
     * block on it.
     */
    private final static ConditionVariable LOCK = new ConditionVariable(true);
    /**
     * The compareAndSet winner runs the refresh; this stays true until the lock is reopened.
     */
    private static final AtomicBoolean mIsRefreshing = new AtomicBoolean(false);
    private static int counter = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms that a waiting call blocks before giving up.
     */
    private final static int REFRESH_WAIT_TIMEOUT = 5 * 60 * 1000; // 5 min
    private Long uniqueLong = 1L;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set while the network is down; waiting 401 calls then return a synthetic 800 response
     * instead of retrying.
     */
    private static boolean dropCalls = false;
    /**
     * Each 401 that reaches the second-chance block counts up, and it runs while the count stays
     * at 3 or below: 1→2 and 2→3, so at most two per run of 401s. Any non-401 response or network
     * recovery resets it to 1.
     */
    private static final AtomicInteger refreshAttemptCounter = new AtomicInteger(1);

    public MyOauthInterceptor(String authKey) {
        this.authKey = authKey;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(TotalSchoolDevelopmentDriver.getMasterContext());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        uniqueLong = Calendar.getInstance().getTimeInMillis();
        Request originalRequest = chain.request();
        // addHeader appends; every retry below removes authorization first so only the new value
        // is sent.
        Request request = originalRequest.newBuilder()
                .addHeader("authorization", "Bearer " + " " + authKey)
                .addHeader("accept", "application/json")
                .addHeader("content-type", "application/json")
                .build();

        showDebug(TAG, " ************************************ ");
        showDebug(TAG, "(" + uniqueLong + ")request: " + request.toString());
        if (request.body() != null) {
            showDebug(TAG, "(" + uniqueLong + ")request body: " + bodyToString(request));
        }
        Response response = chain.proceed(request);  //response from server
        showDebug(TAG, "(" + uniqueLong + ")response code: " + response.code());


        if (response.code() != 200 && response.code() != 204 && response.code() != 401) {   // if response code is not OK or NO CONTENT or UNAUTHORIZED log the event in crashlytics
            String responseBodyToString;
            if (HttpHeaders.hasBody(response)) {
                responseBodyToString = "";
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    BufferedSource source = responseBody.source();
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    Buffer buffer = source.buffer();

                    Charset charset = Charset.forName("UTF-8");
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(Charset.forName("UTF-8"));
                    }
                    // Binary bodies are left out, and the logged message then has no body text. A
                    // clone is read, so the caller still gets the whole body.
                    if (isPlaintext(buffer)) {
                        responseBodyToString = " with message: " + buffer.clone().readString(charset);
                    }
                }
            } else {
                responseBodyToString = "";
            }
            Crashlytics.logException(new Exception("Response code: " + response.code() +
                    responseBodyToString +
                    "\n while calling " + request.url()));
            Bundle params = new Bundle();
            params.putInt("response_code", response.code());
            params.putString("request_url", request.url().toString());
            params.putString("full_event", "Response code: " + response.code() +
                    responseBodyToString +
                    "\n while calling " + request.url());
            mFirebaseAnalytics.logEvent("failed_request", params);
            showError(TAG, "Response code: " + response.code() +
                    responseBodyToString +
                    "\n while calling " + request.url());
        }

        if (response.code() == 401) {       //if the response code is "401 UNAUTHORIZED" then it is time to refresh our auth token
            showInfo(TAG, "(" + uniqueLong + ")Unauthorized! Starting refresh procedures");

            int prevTokenLength = GlobalSettings.getAuthKey().length();
            // substring(len - 8, len - 1) logs seven characters, stopping one before the last; for
            // a 40-character key that is indices 32 to 38. A key shorter than 8 characters throws
            // here.
            showInfo(TAG, "(" + uniqueLong + ")Failed auth token: " + GlobalSettings.getAuthKey().substring(prevTokenLength - 8, prevTokenLength - 1));

            // Without a stored refresh token nothing is retried here, and the 401 goes on to the
            // block below.
            if (!TextUtils.isEmpty(GlobalSettings.getRefreshToken())) {
                Log.e(TAG, "1a");
                showInfo(TAG, "(" + uniqueLong + ")Are we the first ones to receive a 401?");


                if (mIsRefreshing.compareAndSet(false, true)) { // aquire a lock to make sure nobody can call the next block of code while we perform it
                    Log.e(TAG, "2");
                    showInfo(TAG, "(" + uniqueLong + ")First one to call refresh, will block all the rest");
                    counter = 0;
                    LOCK.close(); // this is the FIRST! we're here to refresh the token so let's suspend all calls until finished refreshing


                    refreshToken();
                    // Rebuilt from the request that got the 401, with the key stored by
                    // refreshToken.
                    Request newRequest = response.request().newBuilder() //and finally perform again the request that just failed
                            .removeHeader("authorization")
                            .addHeader("authorization", "Bearer " + GlobalSettings.getAuthKey())
                            .build();
                    int authTokenLength = GlobalSettings.getAuthKey().length();
                    showInfo(TAG, "(" + uniqueLong + ")Request " + request.url().toString() + " now performed with new auth token: " + GlobalSettings.getAuthKey().substring(authTokenLength - 8, authTokenLength - 1));

                    response.close();
                    response = chain.proceed(newRequest);
                    showInfo(TAG, "(" + uniqueLong + ")Response: " + response.code());

                    // Reached only if refreshToken and proceed return normally. If either throws,
                    // the lock stays closed and waiters hold until releaseLocks or the timeout.
                    LOCK.open();  //release lock from other calls that got to LOCK.block() statement and continue
                    mIsRefreshing.set(false); // when done queue is available again
                } else { // this is NOT the first, we're here to NOT start a refresh procedure but just wait for the other request to finish it and then retry
                    counter += 1;
                    Log.e(TAG, "1b " + counter + " " + request.url());
                    showInfo(TAG, "(" + uniqueLong + ")NOT the first request to receive a 401: (" + request.url() + ") so we're waiting for previous refresh attempt to finish to start again with new token");

                    // True if the lock opened, false after REFRESH_WAIT_TIMEOUT.
                    boolean open = LOCK.block(REFRESH_WAIT_TIMEOUT);  // block until the lock is opened or the timeout expires
                    showDebug(TAG, "LOCK open");
                    // Checked before open: a release caused by network loss returns code 800 here,
                    // skipping the retry and the counters below.
                    if (dropCalls) {
                        showDebug(TAG, "(" + uniqueLong + ")This call: " + request.url() + " has been decided to be dropped due to problem in internet connectivity.");
                        return response.newBuilder().message("Custom HttpException: connectivity error").code(800).build();
                    }
                    if (open) {
                        Log.e(TAG, "4");
                        showInfo(TAG, "(" + uniqueLong + ")Move forward with request " + request.url() + ", we have new token");
                        response.close();
                        response = chain.proceed(response.request().newBuilder() //retry again with new token
                                .removeHeader("authorization")
                                .addHeader("authorization", "Bearer " + GlobalSettings.getAuthKey())
                                .build());
                    } else { //In this case there was a timeout
                        // The original 401 is kept and passed to the second-chance block below.
                        showWarning(TAG, "(" + uniqueLong + ")LOCK timeout for request: " + request.url());
                    }
                }
            } else { //No refresh token stored on device
                Log.e(TAG, "No Refresh Token");
                Answers.getInstance().logCustom(new CustomEvent("No Refresh Token"));
                showError(TAG, "(" + uniqueLong + ")No Refresh Token stored on device");
            }
        }

        // Any remaining 401 lands here: no refresh token, a timed-out wait, or a retry that was
        // still rejected.
        if (response.code() == 401) {

            showDebug(TAG, "Response is 401 unauthorized");
            if (refreshAttemptCounter.incrementAndGet() <= 3) {
                showDebug(TAG, "Attempt to refresh #" + refreshAttemptCounter.get());

                // As above, only the compareAndSet winner refreshes and then reopens the lock; a
                // call that finds another refresh running waits for it and retries with its key.
                boolean refreshing = mIsRefreshing.compareAndSet(false, true);
                if (refreshing) {
                    LOCK.close();
                    refreshToken();
                } else {
                    LOCK.block(REFRESH_WAIT_TIMEOUT);
                }
                Request newRequest = response.request().newBuilder() //and finally perform again the request that just failed
                        .removeHeader("authorization")
                        .addHeader("authorization", "Bearer " + GlobalSettings.getAuthKey())
                        .build();
                int tokenLength = GlobalSettings.getAuthKey().length();
                showInfo(TAG, "(" + uniqueLong + ")Request " + request.url().toString() + " now performed with new auth token: " + GlobalSettings.getAuthKey().substring(tokenLength - 8, tokenLength - 1));

                response.close();
                response = chain.proceed(newRequest);
                showInfo(TAG, "(" + uniqueLong + ")Response: " + response.code());

                if (refreshing) {
                    LOCK.open();  //release lock from other calls that got to LOCK.block() statement and continue
                    mIsRefreshing.set(false); // when done queue is available again
                }
            } else {
                // Limit reached: the 401 is returned to the caller and all waiters are released.
                Bundle params = new Bundle();
                params.putString("request_url", request.url().toString());
                mFirebaseAnalytics.logEvent("failed_refresh", params);
                showError(TAG, "(" + uniqueLong + ")Final response: Unauthorized");
                showError(TAG, "(" + uniqueLong + ")request url: " + request.url().toString());
                releaseLocks();
            }
        } else {
            showDebug(TAG, "Response is NOT 401 unauthorized");
            // Any non-401 response ends the run of failures.
            refreshAttemptCounter.set(1);
        }

        showDebug(TAG, " ************************************ ");
        return response;
    }

    /**
     * Samples at most the first 64 bytes and checks up to 16 code points; a control character
     * other than whitespace means binary. A 10-byte buffer copies all 10.
     */
    private static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false;
        }
    }


    /**
     * Synchronous refresh on the calling thread, sending "refresh_token", the stored refresh token
     * and client_secret. A null response body (an error status) throws inside the try, is logged,
     * and leaves the stored tokens and the authenticated service as they were.
     */
    private void refreshToken() throws IOException {
        Log.e(TAG, "3");
        int tokenLength = GlobalSettings.getRefreshToken().length();
        Call<LoginResponseDto> call = TotalSchoolDevelopmentDriver.getTSDDApi().refreshToken(new LoginRequestDto("refresh_token", GlobalSettings.getRefreshToken(), TotalSchoolDevelopmentDriver.getMasterContext().getString(R.string.client_secret)));
        showInfo("REFRESH", " //////////////////////////////////////////////////// ");
        showInfo("REFRESH REQUEST", "(" + uniqueLong + ")" + call.request().toString());
        showInfo("REFRESH REQUEST", "(" + uniqueLong + ") refresh token: " + GlobalSettings.getRefreshToken().substring(tokenLength - 8, tokenLength - 1));

        retrofit2.Response<LoginResponseDto> response = call.execute();
        showInfo("REFRESH RESPONSE", response.toString());
        String newAuthKey = "";
        try {
            newAuthKey = response.body().getAccessToken();  //this is the new access token
            GlobalSettings.setAuthKey(newAuthKey);
            // The refresh token is replaced too, so the previous one is no longer kept.
            GlobalSettings.setRefreshToken(response.body().getRefreshToken());//store the new refresh token in GlobalSettings
            int newAuthTokenLength = GlobalSettings.getAuthKey().length();
            int newRefreshTokenLength = GlobalSettings.getRefreshToken().length();

            showInfo("REFRESH RESPONSE", "(" + uniqueLong + ")New auth token: " + GlobalSettings.getAuthKey().substring(newAuthTokenLength - 8, newAuthTokenLength - 1));
            showInfo("REFRESH RESPONSE", "(" + uniqueLong + ")New refresh token: " + GlobalSettings.getRefreshToken().substring(newRefreshTokenLength - 8, newRefreshTokenLength - 1));

        } catch (NullPointerException exception) {
            Crashlytics.logException(exception);
            return;
        }

        showInfo("REFRESH", " //////////////////////////////////////////////////// ");

        // authKey in this instance is never updated, so its first-attempt headers keep the old
        // key; the new key is passed on here.
        TotalSchoolDevelopmentDriver.createAuthenticatedTSDService(newAuthKey);

    }

    /**
     * Logs only the length and media type, never the content; contentLength is -1 when unknown.
     */
    private static String bodyToString(final Request request) {
        try {
            final RequestBody body = request.body();
            final MediaType contentType = body.contentType();
            return body.contentLength() + " bytes" + (contentType != null ? " (" + contentType + ")" : "");
        } catch (final IOException e) {
            return "parsing of request body did not work";
        }
    }

    /**
     * Remote levels: debug and info go out only at 0, warnings at 0 or 1, and errors at any level
     * of 0 or more.
     */
    private static void showDebug(String tag, String text) {
        if (TotalSchoolDevelopmentDriver.LOGGING) {
            Log.d(tag, text);
        }
        if (GlobalSettings.getRemoteLogLevel() == 0) {
            Bugfender.d(tag, text);
        }
    }

    private static void showError(String tag, String text) {
        if (TotalSchoolDevelopmentDriver.LOGGING) {
            Log.e(tag, text);
        }
        if (GlobalSettings.getRemoteLogLevel() >= 0) {
            Bugfender.e(tag, text);
        }
    }

    private static void showInfo(String tag, String text) {
        if (TotalSchoolDevelopmentDriver.LOGGING) {
            Log.i(tag, text);
        }
        if (GlobalSettings.getRemoteLogLevel() == 0) {
            Bugfender.i(tag, text);
        }
    }

    private static void showWarning(String tag, String text) {
        if (TotalSchoolDevelopmentDriver.LOGGING) {
            Log.w(tag, text);
        }
        if (GlobalSettings.getRemoteLogLevel() == 0 || GlobalSettings.getRemoteLogLevel() == 1) {
            Bugfender.w(tag, text);
        }
    }

    private static void releaseLocks() {
        LOCK.open();  //release lock from other calls that got to LOCK.block() statement and continue
        mIsRefreshing.set(false); // when done queue is available again
    }


    /**
     * false sets dropCalls and opens the lock, so waiting 401 calls wake and return 800. true
     * clears the flag and the attempt counter.
     */
    public static void networkAvailable(boolean newStatus) {
        if (newStatus) {
            showDebug(TAG, "network available again");
            dropCalls = false;
            refreshAttemptCounter.set(1);
        } else {
            showDebug(TAG, "network down");
            dropCalls = true;
            releaseLocks();
        }
    }

    /**
     * Always drops waiting calls first, then clears dropCalls at once if a connection is present.
     * A null reason throws NullPointerException at the switch.
     */
    public static void rebootLocks(ReleaseReason reason) {
        showWarning(TAG, "I'm dropping the calls");
        switch (reason) {
            case NETWORK_UNAVAILABLE:
                showWarning(TAG, "INTERNET CONNECTIVITY ERROR");
                break;
            case TIMEOUT:
                showWarning(TAG, "TIMEOUT RECEIVED");
                break;
            case UNKNOWN_HOST:
                showWarning(TAG, "UNKNOWN HOST RECEIVED");
                break;
        }
        networkAvailable(false);
        if (TotalSchoolDevelopmentDriver.getInstance().haveNetworkConnection()) {
            networkAvailable(true);
        }
    }

}
