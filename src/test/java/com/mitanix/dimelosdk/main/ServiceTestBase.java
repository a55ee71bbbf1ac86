package com.mitanix.dimelosdk.main;

import org.junit.After;
import org.junit.Before;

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
}
