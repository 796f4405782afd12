/*
 * Runs ApiClient's fetchDomain, loginUser, fetchPbxServers and registerIntegratedUser against one
 * ApiServerStandIn started for the class, with ApiConfig.domainUrl pointed at it. Each call
 * answers through a ResultCallback. Answer records either side of that answer, and its await polls
 * until one arrives, running the main looper between checks so that results posted to the main
 * thread are delivered as well.
 */
package app.net;

import static app.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.ApiServerStandIn;

/** The call-centre API client against the API stand-in: answers and errors reach the callback. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    static ApiServerStandIn api;

    static class Answer<T> implements ResultCallback<T> {
        /**
         * volatile because the callbacks may write from another thread while the test thread
         * polls.
         */
        volatile T result;
        volatile String error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
        }

        @Override
        public void onError(String errorMsg) {
            this.error = errorMsg;
        }

        Answer<T> await() throws InterruptedException {
            // Finishes once either field is non-null; otherwise Waits.await fails the test after
            // 10 seconds.
            app.Waits.await("an answer", () -> result != null || error != null);
            // Returns itself so a call can be awaited and read in one expression.
            return this;
        }
    }

    @BeforeClass
    public static void startApi() throws Exception {
        // The argument is the SIP server address the API hands out; the PBX test expects it back
        // as pbxStandbySipServer.
        api = new ApiServerStandIn("127.0.0.1:5999");
        ApiConfig.domainUrl = api.getDomainUrl();
    }

    @Test
    public void domainOfAKnownAccountAndTheErrorMessageOfAnUnknownOne() throws Exception {
        Answer<String> known = new Answer<>();
        ApiClient.getInstance().fetchDomain("acme", known);
        // The known account's answer is the server's own base URL plus /commonInte, which the
        // other tests use as their login and PBX URL.
        assertEquals(api.getBaseUrl() + "/commonInte", known.await().result);

        Answer<String> unknown = new Answer<>();
        ApiClient.getInstance().fetchDomain("nobody", unknown);
        assertEquals("账户不存在", unknown.await().error);
    }

    @Test
    public void loginErrorsCarryTheServersMessage() throws Exception {
        String url = api.getBaseUrl() + "/commonInte";
        Answer<Map<String, String>> wrong = new Answer<>();
        ApiClient.getInstance().loginUser("1001@acme", "bad", url, wrong);
        // A wrong password reaches onError carrying the server's message text unchanged.
        assertEquals("用户名或密码错误", wrong.await().error);

        Answer<Map<String, String>> dialoutDisabled = new Answer<>();
        ApiClient.getInstance().loginUser("1002@acme", "secret", url, dialoutDisabled);
        // This second user also ends in onError rather than onSuccess, with empty message text.
        assertEquals("", dialoutDisabled.await().error);
    }

    @Test
    public void pbxServersOfAServiceNumberAndIntegratedUsers() throws Exception {
        String url = api.getBaseUrl() + "/commonInte";
        Answer<Map<String, String>> served = new Answer<>();
        ApiClient.getInstance().fetchPbxServers("4008001234", url, served);
        assertEquals("127.0.0.1:5999", served.await().result.get("pbxStandbySipServer"));

        Answer<Map<String, String>> unknown = new Answer<>();
        ApiClient.getInstance().fetchPbxServers("110", url, unknown);
        // An unknown service number ends in onError with empty message text.
        assertEquals("", unknown.await().error);

        Answer<String> integrated = new Answer<>();
        // This call is given the base URL, not the /commonInte one; success carries empty text,
        // and the request shows in the server log as a line starting flag 1025 that names the
        // user.
        ApiClient.getInstance().registerIntegratedUser("acme", "agent7", "13800000000", api.getBaseUrl(), integrated);
        assertEquals("", integrated.await().result);
        assertTrue(api.getLog().stream().anyMatch(l -> l.startsWith("flag 1025") && l.contains("agent7")));
    }
}
