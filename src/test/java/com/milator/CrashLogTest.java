/*
 * Checks that, once the application is created, a crash on any thread adds its message to an
 * existing log file on external storage and is then handed on to the default handler that was set
 * before. The recording handler is installed before onCreate so the application finds it already
 * in place, and the finally block restores the JVM-wide default so later tests are unaffected.
 */
package com.milator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void anUncaughtExceptionIsAppendedToTheLogAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File log = new File(Environment.getExternalStorageDirectory(), "AirWemo/airwemo_exception.log");
            log.getParentFile().mkdirs();
            // The earlier line must still start the file, which shows the log is appended to
            // rather than overwritten.
            Files.writeString(log.toPath(), "earlier crash\n");
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            RuntimeEnvironment.getApplication().onCreate();

            RuntimeException crash = new IllegalStateException("plug table broken");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // join returns only after the thread has died, and the uncaught-exception handler runs
            // on that thread before it dies, so the log is complete when it is read.
            thread.join();

            String text = Files.readString(log.toPath());
            assertTrue(text, text.startsWith("earlier crash\n") && text.contains("plug table broken"));
            assertEquals(List.of(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
