package com.mitanix.dimelosdk.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.MessagingService;

/** Shared by the tests: the stand-in service, a fresh SDK, and a main-looper pump. */
final class TestSupport {
    static final String SECRET = "0123456789abcdef0123456789abcdef";

    private TestSupport() {
    }

    static MessagingService startService(String seed) throws Exception {
        return MessagingService.start(seed, SECRET);
    }

    // Forgets the SDK singleton and the static flags a previous test left
    static void resetSdk() throws Exception {
        Field instance = SdkSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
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

    // Runs the main looper (its clock 50 ms a turn) until the condition holds, at most 15 s of real time
    static void pumpUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
