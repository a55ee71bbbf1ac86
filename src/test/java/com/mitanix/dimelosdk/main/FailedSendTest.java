/*
 * Tests that a message sent while the stub service is stopped ends up marked for confirmation
 * after its retries. Such a message can then go out again in two ways: from the row's resend icon,
 * or when a connectivity broadcast arrives. sendWhileDown stops the service, sends, waits for the
 * failure, and restarts the service from the seed stub before returning.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import model.ChatMessage;
import res.IdIds;

@RunWith(RobolectricTestRunner.class)
public class FailedSendTest extends ServiceTestBase {
    private ChatFragment chat;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        chat = TestSupport.openChat(TestSupport.launch(TestSupport.hostIntent(true), 3), 1, 0);
        list = TestSupport.messages(chat);
        // Waits for the chat's first /messages request, so the initial fetch is over before any
        // send.
        TestSupport.pumpUntil(() -> service.requestCount("/messages") == 1);
    }

    // Sends with the service down; returns the looper time the failure took
    private long sendWhileDown(String text) throws Exception {
        service.stop();
        ((EditText) chat.getView().findViewById(IdIds.dmx_input)).setText(text);
        long start = SystemClock.uptimeMillis();
        chat.getView().findViewById(IdIds.dmx_send).performClick();
        // The chat starts empty, so the failed message is the only row. The wait ends once that
        // message is flagged needsConfirmation.
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == 1 && message().needsConfirmation);
        // The restarted service replaces the field, so later sends and lastSent() reach a live
        // server.
        service = TestSupport.startService("stubs/seed.json");
        return SystemClock.uptimeMillis() - start;
    }

    private ChatMessage message() {
        return SdkSession.getInstance().config.manager.getMessages().get(0);
    }

    @Test
    public void retriesThreeTimesThenOffersResend() throws Exception {
        long elapsed = sendWhileDown("Are you there?");
        // With three retries, the failure must land between 35 and 37 seconds of looper time.
        assertTrue("failed after " + elapsed + " ms", elapsed >= 35000 && elapsed < 37000);
        assertEquals(3, message().retryCount);

        // On a failed row, the icon in dmx_place_left is visible. Tapping it opens a dialog, and
        // its positive button resends the message.
        View resendIcon = TestSupport.bind(list, 0).findViewById(IdIds.dmx_place_left);
        assertEquals(View.VISIBLE, resendIcon.getVisibility());
        resendIcon.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        assertEquals("Are you there?", lastSent().getString("text"));
        // The same icon view is checked after the resend, so the row must hide it in place.
        assertEquals(View.GONE, resendIcon.getVisibility());
    }

    @Test
    public void pendingMessageIsSentWhenTheConnectionReturns() throws Exception {
        sendWhileDown("Still there?");
        // A message that failed while offline is also flagged needsSync.
        assertTrue(message().needsSync);

        // A CONNECTIVITY_ACTION broadcast limited to the app's own package is enough to trigger
        // sending of the pending message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        assertEquals("Still there?", lastSent().getString("text"));
    }
}
