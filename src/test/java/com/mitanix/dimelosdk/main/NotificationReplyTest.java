/*
 * Tests that ReplyBroadcastReceiver handles a notification's inline reply. When the broadcast
 * carries RemoteInput results, the text is sent to the given thread and notification 5347 is
 * cancelled. Without results, nothing changes.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReplyTest extends ServiceTestBase {
    private Context context;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 5347 beforehand, so that its cancellation, or its survival, can be
        // observed.
        notifications.notify(5347, new Notification());
    }

    /**
     * Each broadcast carries the API secret, host name, target thread uuid and the thread-enabled
     * flag.
     */
    private Intent replyIntent() {
        return new Intent(context, ReplyBroadcastReceiver.class)
                .putExtra("mitanix_api_secret", TestSupport.SECRET)
                .putExtra("mitanix_host_name", "localhost")
                .putExtra("rc_threadUuid", "t-billing")
                .putExtra("rc_threadEnabled", true);
    }

    @Test
    public void inlineReplyReachesTheThreadAndCancelsTheNotification() throws Exception {
        Intent intent = replyIntent();
        Bundle results = new Bundle();
        results.putString("KEY_INLINE_REPLY", "Thanks, paid");
        // Attaches the typed text under KEY_INLINE_REPLY, the same way the system delivers an
        // inline reply.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("KEY_INLINE_REPLY").build()}, intent, results);
        context.sendBroadcast(intent);

        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        JSONObject reply = lastSent();
        assertEquals("Thanks, paid", reply.getString("text"));
        assertEquals("t-billing", reply.getString("threadUuid"));
        // The notification is cancelled only after the reply has reached the service.
        TestSupport.pumpUntil(() -> shadowOf(notifications).getNotification(5347) == null);
    }

    @Test
    public void intentWithoutReplyDoesNothing() throws Exception {
        context.sendBroadcast(replyIntent());
        // Idles the main looper so the broadcast is delivered before the checks. The session must
        // still be uninitialized, and the notification must still be posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(SdkSession.isInitialized());
        assertEquals(1, shadowOf(notifications).size());
    }
}
