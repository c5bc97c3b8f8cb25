package com.tordetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, advancing its clock, while the background work of the SDKs goes on.
 */
public class Loop {

    /** Runs the looper until the condition holds, failing after 20 seconds of real time. */
    public static void until(String what, BooleanSupplier condition) {
        // Real time bounds the wait, because the looper's own clock is pushed ahead and says
        // nothing about how long the test has run.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Each round moves looper time 50 ms so delayed posts fire, then sleeps so background
            // threads get real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the looper until the AsyncTasks started so far have ended: they run one after another,
     * so a task started now ends after them.
     */
    public static void afterBackgroundWork() {
        // An array is used because the anonymous class cannot assign a local variable.
        boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This runs on the main looper, so until must keep idling it for the flag to
                // change.
                done[0] = true;
            }
        }.execute();
        until("the background work", () -> done[0]);
    }
}
