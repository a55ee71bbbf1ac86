package com.mitanix.dimelosdk.main;

import org.junit.After;
import org.junit.Before;

import java.time.ZoneOffset;
import java.util.TimeZone;

import org.json.JSONObject;

import standin.MessagingService;

/** Base of the tests against the messaging stand-in: a fresh SDK and a seeded service for each test. */
public abstract class ServiceTestBase {
    MessagingService service;

    @Before
    public void startService() throws Exception {
        // The SDK is reset before the service starts, so no earlier session talks to the new
        // service.
        TestSupport.resetSdk();
        // Local noon now, so the seed's times of minutes and hours ago fall on today at whatever hour the tests run
        long secondsOfDay = System.currentTimeMillis() / 1000 % 86400;
        // The offset runs from +12 h to just under −12 h, inside ZoneOffset's ±18 h, cut to whole
        // minutes. At 15:00 UTC, secondsOfDay is 54000 and the offset is −3 h, so local time is
        // 12:00.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) (43200 - secondsOfDay) / 60 * 60)));
        service = TestSupport.startService("stubs/seed.json");
    }

    @After
    public void stopService() {
        service.stop();
    }

    // The message that reached the service last
    JSONObject lastSent() {
        // This throws an index error when the service holds no messages.
        return service.messages().get(service.messages().size() - 1);
    }
}
