package kr.ac.zenvodor.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import campus.CampusApiStub;

/** Shared by the tests: the campus API stand-in, and waiting on the main looper. */
final class AppTestSupport {
    private static CampusApiStub stub;

    private AppTestSupport() {
    }

    /** Starts the stand-in once and points the app's server setting at it. */
    static synchronized void useStandIn() throws Exception {
        if (stub == null) {
            stub = CampusApiStub.start(0);
        }
        System.setProperty("campus.server", stub.baseUrl());
    }

    /** Runs the main looper until the condition holds, as replies arrive from worker threads. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the main looper's clock run on, for delayed steps such as the splash. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        SystemClock.uptimeMillis();
    }
}
