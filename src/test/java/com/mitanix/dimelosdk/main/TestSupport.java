package com.mitanix.dimelosdk.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import res.IdIds;
import standin.MessagingService;

/** Shared by the tests: the stand-in service, a fresh SDK, and a main-looper pump. */
final class TestSupport {
    static final String SECRET = "0123456789abcdef0123456789abcdef";

    private TestSupport() {
    }

    static MessagingService startService(String seed) throws Exception {
        return MessagingService.start(seed, SECRET);
    }

    // Forgets the SDK singleton and the static flags a previous test left; sets the device clock to now
    static void resetSdk() throws Exception {
        // The seed's times are relative to now, so the emulated device clock must match the real
        // one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The private static field is reached by name. Renaming it makes every test fail here with
        // NoSuchFieldException.
        Field instance = SdkSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Some tests switch the client off. This flag is static and would otherwise carry into
        // later tests.
        ApiClient.active = true;
    }

    static Intent hostIntent(boolean threadMode) {
        return new Intent(RuntimeEnvironment.getApplication(), ThreadsListActivity.class)
                .putExtra("mitanix_api_secret", SECRET)
                .putExtra("mitanix_jwt", (String) null)
                .putExtra("mitanix_host_name", "localhost")
                .putExtra("mitanix_user_name", "Jane")
                .putExtra("mitanix_device_token", "device-42")
                .putExtra("rc_threadEnabled", threadMode);
    }

    // Launches the threads list as a host app does and waits for its rows
    static ThreadsListActivity launch(Intent intent, int rows) throws Exception {
        ThreadsListActivity activity = Robolectric.buildActivity(ThreadsListActivity.class, intent).setup().get();
        // Waits for exactly that many laid-out rows. Any other count times out.
        pumpUntil(() -> threads(activity).getChildCount() == rows);
        return activity;
    }

    static RecyclerView threads(ThreadsListActivity activity) {
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment").getView();
    }

    // Taps a thread row and waits for its chat to show that many messages
    static ChatFragment openChat(ThreadsListActivity activity, int row, int messages) throws Exception {
        // getChildAt is null for a row that is not laid out.
        threads(activity).getChildAt(row).performClick();
        pumpUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") != null);
        ChatFragment chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        pumpUntil(() -> messages(chat).getAdapter().getItemCount() == messages);
        return chat;
    }

    static RecyclerView messages(ChatFragment chat) {
        return chat.getView().findViewById(IdIds.dmx_messages);
    }

    // Binds one row of a list's adapter as the list would
    static View bind(RecyclerView list, int position) {
        // Creates a new holder on every call, detached from the list. Tests can read a row as
        // freshly bound, whatever is on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    // What an agent sends, through the stand-in's agent endpoint
    static void agentSays(JSONObject message) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost/api/1.0/agent/messages").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(message.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the calling test.
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("agent endpoint: " + connection.getResponseCode());
        }
    }

    // Runs the main looper (its clock 50 ms a turn) until the condition holds, at most 15 s of real time
    static void pumpUntil(Callable<Boolean> condition) throws Exception {
        // The limit is real time. The looper clock runs far ahead of it, 50 ms a turn against
        // about 10 ms of sleep.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before each turn, so one that already holds costs no looper
        // time.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Gives background threads, such as network calls, real time to reach the looper.
            Thread.sleep(10);
        }
    }
}
