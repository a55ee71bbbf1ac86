package com.mitanix.dimelosdk.main;

import org.junit.After;
import org.junit.Before;

import org.json.JSONObject;

import standin.MessagingService;

/** Base of the tests against the messaging stand-in: a fresh SDK and a seeded service for each test. */
public abstract class ServiceTestBase {
    MessagingService service;

    @Before
    public void startService() throws Exception {
        TestSupport.resetSdk();
        service = TestSupport.startService("stubs/seed.json");
    }

    @After
    public void stopService() {
        service.stop();
    }

    // The message that reached the service last
    JSONObject lastSent() {
        return service.messages().get(service.messages().size() - 1);
    }
}
