package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks registration, the settings it brings back, request queueing and input validation.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServiceTestBase {
    private SdkSession sdk;
    private final RecordingListener listener = new RecordingListener();

    /**
     * Counts onReady calls so tests can assert it fired exactly once. Keeps the last failure.
     */
    static class RecordingListener extends SdkSession.SessionListener {
        int ready;
        ApiClient.ApiError failure;

        @Override
        public void onReady() {
            ready++;
        }

        @Override
        public void onFailure(ApiClient.ApiError error) {
            failure = error;
        }
    }

    /**
     * Keeps only the success result. The tests poll it for non-null.
     */
    static class Got implements ApiClient.RequestCallback<JSONObject> {
        JSONObject result;

        @Override
        public void onSending() {
        }

        @Override
        public void onQueued() {
        }

        @Override
        public void onError(ApiClient.ApiError error) {
        }

        @Override
        public void onSuccess(JSONObject result) {
            this.result = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        sdk = SdkSession.setup(RuntimeEnvironment.getApplication());
        // "device-42" is the value the registration must carry as deviceToken.
        sdk.applyConfiguration("device-42", null, false, TestSupport.SECRET, null, "localhost", null, null,
                "user-1", "Jane", null, null, false);
    }

    @Test
    public void configureRegistersSignedAndAppliesSettings() throws Exception {
        sdk.configure(TestSupport.SECRET, "acme", listener);
        TestSupport.pumpUntil(() -> listener.ready > 0);

        JSONObject registration = service.lastRegistration();
        assertEquals("device-42", registration.getString("deviceToken"));
        assertEquals("Jane", registration.getString("userName"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), registration.getString("appId"));
        assertTrue(registration.getString("deviceInfo").length() > 0);
        assertEquals("Welcome to Mitanix support! How can we help?", sdk.config.manager.getSettings().getWelcomeMessage());
        assertEquals(3, sdk.config.apiClient.getMaxParallelOpenThreads());
        assertEquals("Mitanix Support", sdk.config.manager.getSourceInfo().info.getString("name"));
        // onReady must fire once, not once per request.
        assertEquals(1, listener.ready);
        assertNull(listener.failure);
    }

    @Test
    public void requestsQueuedBeforeTheRegistrationAllRunAfterIt() throws Exception {
        Got threads = new Got();
        Got messages = new Got();
        // the list asks twice (resumed twice) before the registration is done
        sdk.config.apiClient.fetchThreads(threads);
        // The same callback is passed twice. Only its final result is checked.
        sdk.config.apiClient.fetchThreads(threads);
        sdk.config.apiClient.fetchMessages(10, 0, 0, null, messages);
        // Only the messages result is awaited. The threads result must already be set by then, so
        // the earlier queued requests ran too.
        TestSupport.pumpUntil(() -> messages.result != null);
        assertEquals(3, threads.result.getJSONArray("threads").length());
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        // A well-formed secret of the right length that differs from SECRET. The service answers
        // it with 401.
        sdk.configure("00112233445566778899aabbccddeeff", "acme", listener);
        TestSupport.pumpUntil(() -> listener.failure != null);

        assertEquals(401, listener.failure.statusCode);
        assertEquals("invalid signature", listener.failure.error);
        assertEquals(0, listener.ready);
    }

    @Test
    public void invalidDomainHostOrSecretThrow() {
        // Each case is {domain, secret, host}: a malformed domain, a too-short secret, and a host
        // with a space.
        String[][] cases = {{"Not a domain!", TestSupport.SECRET, "localhost"}, {"acme", "abc", "localhost"},
                {"acme", TestSupport.SECRET, "bad host"}};
        for (String[] c : cases) {
            try {
                // Either applyConfiguration or configure may throw. Reaching fail means neither
                // did.
                sdk.applyConfiguration(null, null, false, c[1], c[0], c[2], null, null, null, null, null, null, false);
                sdk.configure(c[1], c[0], listener);
                fail("accepted " + String.join(" ", c));
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Mitanix: Invalid"));
            }
        }
    }
}
