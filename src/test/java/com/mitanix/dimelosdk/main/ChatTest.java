package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import res.ColorIds;
import res.IdIds;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServiceTestBase {
    private ThreadsListActivity activity;
    private RecyclerView threads;

    private ChatFragment openThread(int row, String contextInfo, int messages) throws Exception {
        activity = TestSupport.launch(TestSupport.hostIntent(true).putExtra("mitanix_messageContext_info", contextInfo), 3);
        threads = TestSupport.threads(activity);
        return TestSupport.openChat(activity, row, messages);
    }

    private static View bind(ChatFragment chat, int position) {
        return TestSupport.bind(TestSupport.messages(chat), position);
    }

    private static void send(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(IdIds.dmx_input)).setText(text);
        chat.getView().findViewById(IdIds.dmx_send).performClick();
    }

    @Test
    public void openingAThreadShowsItsMessagesAndBackReturns() throws Exception {
        ChatFragment chat = openThread(0, null, 7);

        View welcome = bind(chat, 0);
        TextView welcomeText = welcome.findViewById(IdIds.dmx_content);
        assertEquals("Welcome to Mitanix support! How can we help?", welcomeText.getText().toString());
        assertEquals(Gravity.CENTER, welcomeText.getGravity());
        assertEquals(View.GONE, welcome.findViewById(IdIds.dmx_avatar_card).getVisibility());

        View agent = bind(chat, 1);
        assertEquals("Alice", ((TextView) agent.findViewById(IdIds.dmx_title)).getText().toString());
        assertEquals("Today", ((TextView) agent.findViewById(IdIds.dmx_date)).getText().toString());
        assertEquals(View.VISIBLE, agent.findViewById(IdIds.dmx_avatar_card).getVisibility());

        activity.onBackPressed();
        TestSupport.pumpUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") == null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment").isVisible());
    }

    @Test
    public void topLoadsOlderMessagesAndActiveLoadsNewer() throws Exception {
        for (int i = 0; i < 45; i++) {
            TestSupport.agentSays(new JSONObject().put("threadUuid", "t-empty").put("text", "note " + i));
        }
        ChatFragment chat = openThread(0, null, 20);
        RecyclerView list = TestSupport.messages(chat);

        list.scrollToPosition(0);
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == 40);
        // the user scrolls up again until the next page shows
        TestSupport.pumpUntil(() -> {
            list.scrollToPosition(0);
            return list.getAdapter().getItemCount() == 45;
        });
        assertEquals("note 0", ((TextView) bind(chat, 0).findViewById(IdIds.dmx_content)).getText().toString());

        TestSupport.agentSays(new JSONObject().put("threadUuid", "t-empty").put("text", "newest"));
        SdkSession.getInstance().applyToConversations(true);
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == 46);
        assertEquals("newest", ((TextView) bind(chat, 45).findViewById(IdIds.dmx_content)).getText().toString());
    }

    @Test
    public void sendingATextReachesTheServiceAndShowsOutgoing() throws Exception {
        ChatFragment chat = openThread(0, "{\"page\":\"checkout\"}", 7);

        send(chat, "Hello");
        assertEquals("", ((EditText) chat.getView().findViewById(IdIds.dmx_input)).getText().toString());
        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        JSONObject sent = lastSent();
        assertEquals("Hello", sent.getString("text"));
        assertEquals("t-orders", sent.getString("threadUuid"));
        assertEquals("checkout", sent.getJSONObject("context").getString("page"));
        View row = bind(chat, 7);
        assertEquals("Hello", ((TextView) row.findViewById(IdIds.dmx_content)).getText().toString());
        assertEquals(0, TestSupport.messages(chat).getAdapter().getItemViewType(7));
        TestSupport.pumpUntil(() -> SdkSession.getInstance().getMessageContextInfo() == null);

        send(chat, "Second");
        TestSupport.pumpUntil(() -> service.messages().size() == 10);
        assertFalse(lastSent().has("context"));
    }

    @Test
    public void blankInputIsIgnoredAndLongTextCut() throws Exception {
        ChatFragment chat = openThread(1, null, 0);
        send(chat, "  \n ");
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 1500; i++) {
            longText.append((char) ('a' + i % 26));
        }
        send(chat, longText.toString());
        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        assertEquals(longText.substring(0, 1000), lastSent().getString("text"));
    }

    @Test
    public void shownMessagesAreMarkedReadAndTheBadgeDrops() throws Exception {
        openThread(0, null, 7);
        TestSupport.pumpUntil(() -> service.requestCount("/mark_messages") == 1);
        TestSupport.pumpUntil(() -> service.messages().stream().allMatch(m -> m.optBoolean("read") || !"t-orders".equals(m.optString("threadUuid"))));

        activity.onBackPressed();
        TestSupport.pumpUntil(() -> service.requestCount("/threads") == 2);
        RecyclerView list = TestSupport.threads(activity);
        // the refreshed rows arrive after the request; until then the old badge shows
        TestSupport.pumpUntil(() -> list.getChildCount() == 3 && list.getChildAt(0).findViewById(IdIds.VIEW_CONV_COUNT).getVisibility() == View.GONE);
    }

    @Test
    public void themeColorsReachToolbarRowsAndBubbles() throws Exception {
        ChatFragment chat = openThread(0, null, 7);
        Toolbar toolbar = activity.findViewById(IdIds.toolbar);
        assertEquals(ContextCompat.getColor(activity, ColorIds.defaultToolbarColor), ((ColorDrawable) toolbar.getBackground()).getColor());
        TextView rowName = threads.getChildAt(0).findViewById(IdIds.VIEW_CONV_NAME);
        assertEquals(ContextCompat.getColor(activity, ColorIds.barColor), rowName.getCurrentTextColor());

        TextView agentText = bind(chat, 1).findViewById(IdIds.dmx_content);
        assertEquals(ContextCompat.getColor(activity, ColorIds.matIconTint), agentText.getCurrentTextColor());

        ThemeFragment.ThemeConfig host = new ThemeFragment.ThemeConfig(null);
        host.matIconTint = 0xFF00FF00;
        ThemeFragment.ThemeConfig merged = chat.getConfig();
        int accent = merged.accentColor;
        merged.mergeFrom(host);
        assertEquals(0xFF00FF00, merged.matIconTint);
        assertEquals(accent, merged.accentColor);

        // agent bubbles left uncoloured, and no input insets
        merged.agentBubbleColor = -2;
        merged.inputInsets = null;
        assertEquals("Hi, I'm Alice. I'm looking at your order #1042 now.", ((TextView) bind(chat, 1).findViewById(IdIds.dmx_content)).getText().toString());
    }
}
