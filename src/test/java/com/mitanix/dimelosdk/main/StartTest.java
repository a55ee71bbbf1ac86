package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import res.IdIds;
import standin.MessagingService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MessagingService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        service = TestSupport.startService("stubs/seed.json");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void launchShowsToolbarAndThreads() throws Exception {
        final ThreadsListActivity activity = Robolectric.buildActivity(ThreadsListActivity.class, TestSupport.hostIntent(true)).setup().get();
        Toolbar toolbar = activity.findViewById(IdIds.toolbar);
        assertEquals("Conversations", toolbar.getTitle());

        final RecyclerView list = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentByTag("mitanix_activity_thread_fragment").getView();
        TestSupport.pumpUntil(() -> list.getChildCount() == 3);
        TextView name = list.getChildAt(0).findViewById(IdIds.VIEW_CONV_NAME);
        TextView count = list.getChildAt(0).findViewById(IdIds.VIEW_CONV_COUNT);
        assertEquals("Orders", name.getText().toString());
        assertEquals("4", count.getText().toString());
        assertEquals("Jane", service.lastRegistration().getString("userName"));
    }
}
