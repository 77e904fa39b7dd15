package com.example.wifimapping;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the stand-in server of stubs/ once per test JVM, on the loopback port that the
 * wifimapping.server property (set in the pom) points the app at.
 */
public final class TestServer {
    public static final String ADDRESS = System.getProperty("wifimapping.server");

    private TestServer() { }

    public static synchronized void start() throws Exception {
        if (answers()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(new URL(ADDRESS).getPort()),
                "stubs/data", "target/crash-reports")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ADDRESS + "position.txt").openConnection();
            conn.setConnectTimeout(500);
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }
}
