package com.example.wifimapping;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: starts the stand-in server of stubs/ once per test JVM, on the
 * loopback port that the wifimapping.server property (set in the pom) points the app at, and runs
 * the main looper while the app's worker threads answer.
 */
public final class TestHost {
    public static final String SERVER = System.getProperty("wifimapping.server");

    private TestHost() { }

    public static synchronized void startServer() throws Exception {
        if (answers()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(new URL(SERVER).getPort()),
                "stubs/data", "target/crash-reports")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "position.txt").openConnection();
            conn.setConnectTimeout(500);
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with the app's worker threads, until the
     * condition holds (at most 15 s); returns whether it does.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
