package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import res.IdIds;

@RunWith(RobolectricTestRunner.class)
public class ThreadsListTest extends ServiceTestBase {

    private RecyclerView launch(int rows) throws Exception {
        return TestSupport.threads(TestSupport.launch(TestSupport.hostIntent(true), rows));
    }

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
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(lastSent().getLong("createdAt")));
        assertEquals(time, text(list, 0, IdIds.VIEW_CONV_TIME));
        assertEquals("Jane", service.lastRegistration().getString("userName"));
    }

    @Test
    public void rowsShowAssignedAgentFilePreviewDateAndBadgeLimits() throws Exception {
        for (int i = 0; i < 100; i++) {
            TestSupport.agentSays(new JSONObject().put("threadUuid", "t-billing").put("text", "ping " + i));
        }
        RecyclerView list = launch(3);

        assertEquals("Assigned to Bob", text(list, 0, IdIds.VIEW_CONV_NAME));
        assertEquals("99+", text(list, 0, IdIds.VIEW_CONV_COUNT));
        assertEquals("New request", text(list, 2, IdIds.VIEW_CONV_NAME));
        assertEquals("A file", text(list, 2, IdIds.VIEW_CONV_PREVIEW));
        assertEquals(View.GONE, list.getChildAt(2).findViewById(IdIds.VIEW_CONV_COUNT).getVisibility());
        assertTrue(text(list, 2, IdIds.VIEW_CONV_TIME).length() > 0);
    }

    @Test
    public void emptyServiceShowsNoRows() throws Exception {
        service.stop();
        service = TestSupport.startService(null);
        RecyclerView list = launch(0);
        TestSupport.pumpUntil(() -> service.requestCount("/threads") == 1);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
