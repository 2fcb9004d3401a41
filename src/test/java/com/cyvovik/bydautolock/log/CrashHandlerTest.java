/*
 * Crash capture: an exception that kills a thread reaches the installed handler, is saved where
 * getLatestCrashLog reads it back, and is handed on to the handler that was installed before.
 */
package com.cyvovik.bydautolock.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsSavedAndPassedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            CrashHandler.getInstance().init(context);

            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom in worker");
            }, "crash-worker");
            worker.start();
            worker.join();

            String crash = CrashHandler.getLatestCrashLog(context);
            assertTrue(crash.contains("crash-worker"));
            assertTrue(crash.contains("IllegalStateException: boom in worker"));
            assertEquals(1, passedOn.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
