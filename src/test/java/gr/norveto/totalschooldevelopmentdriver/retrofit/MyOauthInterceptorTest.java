/*
 * Tests of the OAuth interceptor against a local backend whose tokens last 1.5 s. Before each
 * test, the test logs in through the unauthorized client, stores both tokens, builds the
 * authorized client, and sleeps until the access token has expired. The tests then check that the
 * token is refreshed and the call retried, that a refused refresh passes the 401 through without
 * rebuilding the client, and that other error responses keep their body.
 */
package gr.norveto.totalschooldevelopmentdriver.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import backend.Backend;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.TestSupport;
import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginRequestDto;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginResponseDto;
import gr.norveto.totalschooldevelopmentdriver.utilities.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.HttpException;

@RunWith(RobolectricTestRunner.class)
public class MyOauthInterceptorTest {
    /**
     * In ms; short enough for the setup to let the token expire quickly.
     */
    private static final long TOKEN_LIFETIME = 1500;
    private Backend backend;

    @Before
    public void logIn() throws Exception {
        // The interceptor's network flag is static and may have been left false by another test,
        // which would block calls.
        MyOauthInterceptor.networkAvailable(true);
        backend = TestSupport.startBackend(TOKEN_LIFETIME);
        // A password grant through the unauthorized client; blockingGet waits for the RxJava
        // result on this thread.
        LoginResponseDto tokens = TotalSchoolDevelopmentDriver.getTSDDApi().login(new LoginRequestDto("password",
                TestSupport.EMAIL, TestSupport.PASSWORD, RuntimeEnvironment.getApplication().getString(R.string.client_secret))).blockingGet();
        GlobalSettings.setAuthKey(tokens.getAccessToken());
        GlobalSettings.setRefreshToken(tokens.getRefreshToken());
        TotalSchoolDevelopmentDriver.createAuthenticatedTSDService(tokens.getAccessToken());
        // 1,500 + 100 = 1,600 ms, so every test starts with an access token the backend treats as
        // expired.
        Thread.sleep(TOKEN_LIFETIME + 100);
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallAnswered() {
        String oldAuthKey = GlobalSettings.getAuthKey(), oldRefreshToken = GlobalSettings.getRefreshToken();

        // The call is made with an expired key. The answer "7" from the stub data shows it was
        // retried after a refresh, and the two assertions that follow show that both tokens were
        // replaced in GlobalSettings.
        assertEquals("7", TotalSchoolDevelopmentDriver.getAuthTSDDApi().getUser().blockingGet().getData().getTypeUserId());
        assertNotEquals(oldAuthKey, GlobalSettings.getAuthKey());
        assertNotEquals(oldRefreshToken, GlobalSettings.getRefreshToken());
    }

    @Test
    public void refusedRefreshTokenLetsThe401ReachTheCaller() {
        // The backend refuses this token, so the refresh cannot succeed.
        GlobalSettings.setRefreshToken("a-refresh-token-the-server-never-issued");
        TotalSchoolDevelopmentDriverApi api = TotalSchoolDevelopmentDriver.getAuthTSDDApi();
        try {
            api.getUser().blockingGet();
            fail("answered");
        } catch (HttpException e) {
            // The original 401 surfaces to the caller as a retrofit HttpException.
            assertEquals(401, e.code());
        }
        // Checks that the shared client is still the same object after the failed refresh.
        assertSame("not rebuilt with an empty key", api, TotalSchoolDevelopmentDriver.getAuthTSDDApi());
    }

    @Test
    public void failedResponseIsLoggedAndStillReachesTheCallerWithItsBody() throws Exception {
        TotalSchoolDevelopmentDriver.getAuthTSDDApi().getUser().blockingGet(); // a fresh key, so the 404 comes first
        try {
            TotalSchoolDevelopmentDriver.getAuthTSDDApi().getVehicle("8").blockingGet();
            fail("answered");
        } catch (HttpException e) {
            assertEquals(404, e.code());
            // The error body must still be readable by the caller after the interceptor has
            // handled the failed response.
            assertEquals("{\"error\":\"no such driver\"}", e.response().errorBody().string());
        }
    }
}
