/*
 * Checks CrashReporter in three ways. An uncaught exception on a background thread ends in a
 * report under target/crash-reports and an exit with status 1. The in-memory log keeps at most
 * 6000 characters, dropping the oldest entries first. addLog still takes and releases its lock
 * when the calling thread is interrupted. The crash test needs the stub server and swaps in a
 * security manager so the exit doesn't end the test JVM.
 */
package com.example.wifimapping.debug;

import static org.junit.Assert.*;

import com.example.wifimapping.SignIn;
import com.example.wifimapping.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * Returns the first report whose text holds the marker, or null when the folder doesn't exist
     * yet or nothing matches; the folder keeps reports from every run, hence the unique marker.
     */
    private static String report(String marker) throws Exception {
        File[] reports = new File("target/crash-reports").listFiles();
        if (reports == null) return null;
        for (File report : reports) {
            String text = Files.readString(report.toPath());
            if (text.contains(marker)) return text;
        }
        return null;
    }

    @Test
    public void anUncaughtExceptionIsReportedThenTheAppExits() throws Exception {
        SignIn activity = Robolectric.buildActivity(SignIn.class).setup().get();
        String marker = "boom" + System.nanoTime();
        CrashReporter.addLog("SignIn: before the <crash> & after");
        AtomicInteger exitStatus = new AtomicInteger(-1);
        // the host's part: the test JVM stays up when the app exits
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) { }

            @Override
            public void checkExit(int status) {
                // Records the status, then silences uncaught exceptions so the SecurityException
                // thrown below doesn't set off crash handling again.
                exitStatus.set(status);
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException(marker);
            });
            crashing.start();
            crashing.join();
            // exitStatus stays -1 until the app tries to exit, and the looper runs in the meantime
            // so the app's posted work can finish.
            assertTrue(TestHost.waitFor(() -> exitStatus.get() >= 0));
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(1, exitStatus.get());
        assertTrue(activity.isFinishing());
        String report = report(marker);
        assertTrue(report.contains("appversion: 1.0"));
        assertTrue(report.contains("java.lang.IllegalStateException: " + marker));
        assertTrue(report, report.contains("SignIn: before the [crash] & after"));
    }

    @Test
    public void keepsABoundedLogBuffer() {
        CrashReporter.clearLog();
        assertEquals("", CrashReporter.getLog());
        CrashReporter.addLog("a<b>");
        CrashReporter.addLog("c&d");
        assertEquals("a[b]\nc&d", CrashReporter.getLog());
        assertEquals(2, CrashReporter.getLogs().size());

        // at most 6000 characters are kept, the oldest entries go first
        String entry = "x".repeat(999);
        // Each entry is 1000 characters, its index plus 999 x's, so seven entries make 7000; a[b],
        // c&d and entry 0 are dropped and entries 1 to 6 remain.
        for (int i = 0; i < 7; i++) CrashReporter.addLog(i + entry);
        assertEquals(6, CrashReporter.getLogs().size());
        assertTrue(CrashReporter.getLogs().get(0).startsWith("1x"));

        CrashReporter.clearLog();
        assertTrue(CrashReporter.getLogs().isEmpty());
    }

    @Test
    public void anInterruptedLoggerStillTakesTheLock() {
        Semaphore lock = ReflectionHelpers.getStaticField(CrashReporter.class, "logMutex");
        Thread.currentThread().interrupt();
        CrashReporter.addLog("while interrupted");
        // Thread.interrupted also clears the flag, so the interrupt doesn't leak into later tests.
        assertTrue("the interrupt is kept for the thread's own loop", Thread.interrupted());
        // One free permit means addLog released the lock it took.
        assertEquals(1, lock.availablePermits());
    }
}
