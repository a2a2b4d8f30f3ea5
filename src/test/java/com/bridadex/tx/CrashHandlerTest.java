/*
 * Writes a runtime note and a real uncaught exception into crash.log and checks what lands there.
 * The note must have the fixed time-stamp format, the crash must be passed on to the handler that
 * was installed before, and installing twice must still log a crash only once.
 */
package com.bridadex.tx;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crash log in the app's files. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
    }

    @Test public void notesAndUncaughtExceptionsAreLogged() throws Exception {
        CrashHandler.noteRuntime(app, "备注一");
        // The pattern covers the whole file, so the note must be its only line: yyyy-MM-dd
        // HH:mm:ss, a space, the text and a newline.
        assertTrue(log().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 备注一\n"));

        final Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // This recording handler becomes the previous handler, so the test can see the exception
        // CrashHandler hands on.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) { handed[0] = e; }
        });
        try {
            CrashHandler.install(app);
            // The second install finds a CrashHandler already set and returns, so the crash is not
            // wrapped and logged twice.
            CrashHandler.install(app);
            Thread t = new Thread(new Runnable() {
                @Override public void run() { throw new IllegalStateException("boom"); }
            }, "crasher");
            t.start();
            t.join();
        } finally {
            // Restored in finally so later tests do not run under CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(handed[0] instanceof IllegalStateException);
        String log = log();
        assertTrue(log, log.contains(" [crasher]\njava.lang.IllegalStateException: boom\n\tat "));
        // The same index for first and last occurrence means the stack trace was written only
        // once.
        assertSame(log.indexOf("boom"), log.lastIndexOf("boom"));
    }
}
