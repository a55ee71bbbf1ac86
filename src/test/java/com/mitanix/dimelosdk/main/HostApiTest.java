/*
 * Drives SdkSession and ChatManager directly, without UI, against the stub service. The tests
 * cover thread creation variants, deletion, user switches and resets, a failed registration, and
 * an expired token. setUp configures a session and waits until the listener reports ready. The
 * Sent and Deleted callbacks record outcomes for the waits, and stored() finds a message on the
 * service by uuid.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import model.PlaceSelection;
import utils.ByteUtils;
import utils.JwtUtils;

@RunWith(RobolectricTestRunner.class)
public class HostApiTest extends ServiceTestBase {
    private SdkSession sdk;
    private ChatManager manager;
    private final SessionTest.RecordingListener listener = new SessionTest.RecordingListener();

    /**
     * Counts successful sends and keeps the last message that failed. onStart and onComplete are
     * ignored.
     */
    static class Sent implements ChatManager.MessageCallback<Void> {
        int done;
        model.ChatMessage failed;

        @Override
        public void onSuccess(Void result) {
            done++;
        }

        @Override
        public void onFailure(model.ChatMessage message, ApiClient.ApiError result) {
            failed = message;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * `value` stays null until onSuccess runs. A failure leaves it null.
     */
    static class Deleted implements ChatManager.ResultCallback<Boolean> {
        Boolean value;

        @Override
        public void onSuccess(Boolean result) {
            value = result;
        }

        @Override
        public void onFailure(ApiClient.ApiError result) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete() {
        }
    }

    @Before
    public void setUp() throws Exception {
        sdk = SdkSession.setup(RuntimeEnvironment.getApplication());
        sdk.applyConfiguration(null, null, false, TestSupport.SECRET, null, "localhost", null, null, "user-1", "Jane", null, null, false);
        sdk.configure(TestSupport.SECRET, "acme", listener);
        // The manager is read only after the session reports ready once.
        TestSupport.pumpUntil(() -> listener.ready == 1);
        manager = sdk.config.manager;
    }

    /**
     * Linear search over the service's messages. It returns null when no uuid matches, which the
     * deletion test uses to prove removal.
     */
    private JSONObject stored(String uuid) {
        for (JSONObject message : service.messages()) {
            if (message.optString("uuid").equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void createdThreadsReachTheServiceWithTheirIds() throws Exception {
        Sent first = new Sent();
        Sent flagged = new Sent();
        Sent channel = new Sent();
        // These calls return ids at once, before the sends complete. The wait below needs one
        // success from each of the three callbacks.
        String id = manager.createThreadAndGetId("jane@example.com", "Order 1042", "Delivery", "t-new", first);
        String flaggedId = manager.createFlaggedThreadAndGetId("jane@example.com", true, null, flagged);
        Place place = new Place() {
            public CharSequence getName() {
                return "Eiffel Tower";
            }

            public CharSequence getAddress() {
                return "Paris";
            }

            public LatLng getLatLng() {
                return new LatLng(48.8584, 2.2945);
            }
        };
        LatLngBounds bounds = new LatLngBounds(new LatLng(48.857, 2.293), new LatLng(48.860, 2.296));
        String channelId = manager.createThreadForChannel(new PlaceSelection(place, bounds), "Meet here", channel);
        TestSupport.pumpUntil(() -> first.done + flagged.done + channel.done == 3);

        assertEquals("t-new", stored(id).getString("threadUuid"));
        assertEquals("jane@example.com", stored(id).getString("email"));
        // A flagged thread created without a thread id is stored under "default".
        assertEquals("default", stored(flaggedId).getString("threadUuid"));
        JSONObject located = stored(channelId);
        assertEquals("Meet here", located.getString("text"));
        assertEquals("Eiffel Tower", located.getJSONObject("location").getString("name"));
        // The test only requires the radius derived from the place selection to be over 100.
        assertTrue(located.getJSONObject("location").getDouble("radius") > 100);
    }

    @Test
    public void deletingThreadsRemovesThemFromServiceAndStore() throws Exception {
        Sent created = new Sent();
        String id = manager.createThreadAndGetId(null, null, null, "t-new", created);
        TestSupport.pumpUntil(() -> created.done == 1);

        Deleted deleted = new Deleted();
        manager.deleteThreadsWithResult("t-new", deleted);
        TestSupport.pumpUntil(() -> deleted.value != null);
        // Deleting an existing thread reports TRUE and removes it from both the service and the
        // local thread store.
        assertEquals(Boolean.TRUE, deleted.value);
        assertNull(stored(id));
        assertTrue(manager.getThreadStore().findThreads("t-new").isEmpty());

        Deleted nothing = new Deleted();
        manager.deleteThreadsWithResult("t-new", nothing);
        // A second delete of the same id reports FALSE synchronously, since no pumping happens
        // before the assertion.
        assertEquals(Boolean.FALSE, nothing.value);
    }

    @Test
    public void userSwitchAndResetsClearTheStoresAndRegisterAgain() throws Exception {
        Sent created = new Sent();
        manager.createThreadAndGetId(null, null, null, null, created);
        TestSupport.pumpUntil(() -> created.done == 1);

        // The claims reuse the current session's apiKey and installationId, and are signed with
        // the hex-decoded test secret.
        JSONObject claims = new JSONObject().put("userId", "user-2").put("userName", "Max")
                .put("extra", new JSONObject().put("plan", "gold")).put("apiKey", sdk.getApiKey())
                .put("installationId", sdk.getInstallationId());
        String jwt = new JwtUtils().withPayload(claims).sign(ByteUtils.fromHex(TestSupport.SECRET), null);
        sdk.setUserDetails(jwt);
        assertEquals("user-2", sdk.getUserId());
        assertEquals("Max", sdk.getUserName());
        assertEquals("gold", sdk.getAuthenticationInfo().getString("plan"));
        // Switching user clears the stored messages immediately.
        assertTrue(manager.getMessages().isEmpty());
        // One registration comes from setUp; the second must carry the new user name.
        TestSupport.pumpUntil(() -> service.requestCount("/register") == 2 && "Max".equals(service.lastRegistration().optString("userName")));

        // Changing the user id alone changes the signature's userId claim and causes a third
        // registration.
        sdk.setUserId("user-3");
        assertNotNull(sdk.computeSignature());
        assertEquals("user-3", JwtUtils.decode(sdk.computeSignature()).get("userId"));
        TestSupport.pumpUntil(() -> service.requestCount("/register") == 3);

        // Each of the three resets runs after creating a thread. Each must clear the messages and
        // return the API client to state 0.
        for (Runnable reset : new Runnable[]{manager::resetSession, () -> manager.resetSessionForUser("user-3"), manager::resetAll}) {
            manager.createThreadAndGetId(null, null, null, null, new Sent());
            reset.run();
            assertTrue(manager.getMessages().isEmpty());
            assertEquals(0, sdk.config.apiClient.getState());
        }
        // Launching the host activity afterwards registers exactly once more.
        int registrations = service.requestCount("/register");
        Robolectric.buildActivity(ThreadsListActivity.class, TestSupport.hostIntent(false)).setup();
        TestSupport.pumpUntil(() -> service.requestCount("/register") == registrations + 1);
    }

    @Test
    public void aFailedRegistrationFailsTheReplyAndMarksItForResync() throws Exception {
        // After a reset with the service stopped, opening a thread for a reply has to register
        // again, and that registration fails.
        manager.resetSession();
        service.stop();
        Sent sent = new Sent();
        model.ChatMessage reply = new model.ChatMessage(null, false, null, null, "Yes", null);
        manager.ensureThreadOpened(reply, sent);
        TestSupport.pumpUntil(() -> sent.failed == reply);
        assertTrue(reply.needsSync);

        // a disabled source refuses the registration at once
        ApiClient.active = false;
        model.ChatMessage other = new model.ChatMessage(null, false, null, null, "No", null);
        manager.ensureThreadOpened(other, sent);
        // Checked without pumping, so this failure is reported synchronously.
        assertEquals(other, sent.failed);
        service = TestSupport.startService("stubs/seed.json");
    }

    @Test
    public void expiredTokenIsLoggedAndRefused() throws Exception {
        // An exp of 1000 seconds is long past, so the signature counts as expired.
        String expired = new JwtUtils().withPayload(new JSONObject().put("userId", "u").put("exp", 1000)).sign(new byte[16], null);
        ThreadsListActivity activity = Robolectric.buildActivity(ThreadsListActivity.class,
                TestSupport.hostIntent(false).putExtra("mitanix_jwt", expired).putExtra("mitanix_api_secret", "")).setup().get();
        boolean logged = false;
        // Scans Robolectric's captured logs for this exact message. The activity must also be
        // finishing.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= "Expired signature".equals(item.msg);
        }
        assertTrue(logged);
        assertTrue(activity.isFinishing());
    }
}
