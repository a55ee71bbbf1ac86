package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import res.IdIds;

/**
 * Checks the threads list a host launches: toolbar, row order and contents, fonts, auto-load and
 * empty results.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadsListTest extends ServiceTestBase {

    private RecyclerView launch(int rows) throws Exception {
        return TestSupport.threads(TestSupport.launch(TestSupport.hostIntent(true), rows));
    }

    /**
     * Reads a laid-out child, so only rows on screen can be checked.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsToolbarAndThreadsNewestFirst() throws Exception {
        RecyclerView list = launch(3);
        ThreadsListActivity activity = (ThreadsListActivity) list.getContext();
        Toolbar toolbar = activity.findViewById(IdIds.toolbar);
        assertEquals("Conversations", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());

        assertEquals("Orders", text(list, 0, IdIds.VIEW_CONV_NAME));
        assertEquals("Was this helpful?", text(list, 0, IdIds.VIEW_CONV_PREVIEW));
        assertEquals("4", text(list, 0, IdIds.VIEW_CONV_COUNT));
        // It is shown as a short time because the base's time zone puts the seed's recent messages
        // on today.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(lastSent().getLong("createdAt")));
        assertEquals(time, text(list, 0, IdIds.VIEW_CONV_TIME));
        assertEquals("Jane", service.lastRegistration().getString("userName"));
    }

    @Test
    public void rowsShowAssignedAgentFilePreviewDateAndBadgeLimits() throws Exception {
        // One hundred agent messages make t-billing the newest thread, row 0. Its badge then caps
        // at "99+".
        for (int i = 0; i < 100; i++) {
            TestSupport.agentSays(new JSONObject().put("threadUuid", "t-billing").put("text", "ping " + i));
        }
        RecyclerView list = launch(3);

        assertEquals("Assigned to Bob", text(list, 0, IdIds.VIEW_CONV_NAME));
        assertEquals("99+", text(list, 0, IdIds.VIEW_CONV_COUNT));
        // The third row's last message is a file, so its preview reads "A file" and it has no
        // badge.
        assertEquals("New request", text(list, 2, IdIds.VIEW_CONV_NAME));
        assertEquals("A file", text(list, 2, IdIds.VIEW_CONV_PREVIEW));
        assertEquals(View.GONE, list.getChildAt(2).findViewById(IdIds.VIEW_CONV_COUNT).getVisibility());
        assertTrue(text(list, 2, IdIds.VIEW_CONV_TIME).length() > 0);
    }

    @Test
    public void themeFontsStayOnTheRows() throws Exception {
        ThreadsListActivity activity = TestSupport.launch(TestSupport.hostIntent(true), 3);
        RecyclerView list = TestSupport.threads(activity);
        ThemeFragment.ThemeConfig theme = ((ThreadListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("mitanix_activity_thread_fragment")).getConfig();
        // The theme changes after the rows were bound. The check binds a new row, so it reads the
        // fonts at bind time.
        theme.titleFont = Typeface.MONOSPACE;
        theme.subtitleFont = Typeface.SERIF;
        View row = TestSupport.bind(list, 1);
        assertSame(Typeface.MONOSPACE, ((TextView) row.findViewById(IdIds.VIEW_CONV_PREVIEW)).getTypeface());
        assertSame(Typeface.SERIF, ((TextView) row.findViewById(IdIds.VIEW_CONV_NAME)).getTypeface());
    }

    @Test
    public void autoLoadOpensTheThreadOnceAndBackStaysOnTheList() throws Exception {
        // Only created here, so auto-load can be set on the list fragment before start and resume.
        ActivityController<ThreadsListActivity> controller = Robolectric.buildActivity(ThreadsListActivity.class,
                TestSupport.hostIntent(true).putExtra("rc_threadUuid", "t-empty")).create();
        ThreadsListActivity activity = controller.get();
        // The fragment has to be attached before it can be found by tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((ThreadListFragment) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment")).setAutoLoad(true);
        controller.start().resume().visible();
        TestSupport.pumpUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") != null);

        activity.onBackPressed();
        // Going back fetches /threads a second time and shows the three rows again.
        TestSupport.pumpUntil(() -> service.requestCount("/threads") == 2 && TestSupport.threads(activity).getChildCount() == 3);
        // Lets the pending fragment transaction finish before checking the chat is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment"));
    }

    @Test
    public void launchWithNullCredentialsStillStarts() throws Exception {
        // A null secret must not finish the activity.
        ThreadsListActivity activity = Robolectric.buildActivity(ThreadsListActivity.class,
                TestSupport.hostIntent(true).putExtra("mitanix_api_secret", (String) null)).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("Conversations", ((Toolbar) activity.findViewById(IdIds.toolbar)).getTitle());
    }

    @Test
    public void emptyServiceShowsNoRows() throws Exception {
        service.stop();
        // With no seed, the service has no threads.
        service = TestSupport.startService(null);
        RecyclerView list = launch(0);
        // launch(0) holds before any reply, so the test also waits for the /threads request.
        TestSupport.pumpUntil(() -> service.requestCount("/threads") == 1);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
