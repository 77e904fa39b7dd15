/*
 * Holds the helpers the tests share. startServer and answers manage one HTTP server process per
 * test JVM, and waitFor advances Robolectric's main looper in small steps while real time passes
 * for background threads. views walks a view tree, and boundService, sensor and reading plug
 * services and sensor events into the shadowed framework. All other state lives in those shadows
 * and in the server process; the class keeps only the server's base URL.
 */
package com.example.wifimapping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: starts the stand-in server of stubs/ once per test JVM, on the
 * loopback port that the wifimapping.server property (set in the pom) points the app at; creates
 * the app's services and answers the screens' bindings with them; feeds the device's sensors; runs
 * the main looper while the app's worker threads answer.
 */
public final class TestHost {
    /**
     * Read once from the system property and used as a prefix for file names such as position.txt,
     * so it must end with a slash; if the property is missing, every URL built from it fails.
     */
    public static final String SERVER = System.getProperty("wifimapping.server");

    private TestHost() { }

    public static synchronized void startServer() throws Exception {
        // A server that already answers, from an earlier test class or run, is reused instead of
        // started again; synchronized keeps two callers from starting two servers.
        if (answers()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs StubServer.java in source-file mode with the JVM that runs the tests. It passes the
        // port taken from SERVER, the data folder and the folder where crash reports land, and
        // sends the output to target/stub-server.log.
        Process server = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(new URL(SERVER).getPort()),
                "stubs/data", "target/crash-reports")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        // The hook kills the server when the test JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls up to 300 times, 100 ms apart (about 30 s in all), until the server answers.
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "position.txt").openConnection();
            conn.setConnectTimeout(500);
            // Only a 200 for position.txt counts; a refused or timed-out connection lands in the
            // catch and gives false.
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
        // Each round moves the looper clock 50 ms and sleeps 50 ms of real time so worker threads
        // can post their answers. 300 rounds give 15 s of looper time, and the condition is only
        // checked after an idle, so even a condition that is already true costs one step.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The views of the given type in a view tree, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Adds the root first, then each child's subtree in order, so matches come in depth-first
        // layout order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Creates the app's own service and hands its binder to the screens that bind it. */
    public static <T extends Service> ServiceController<T> boundService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> service = Robolectric.buildService(type).create();
        // The service is created but not started. Any bindService for that class receives the
        // binder from onBind, so this must run before the screen binds, and the caller destroys
        // the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.get().onBind(null));
        return service;
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Gives the device a sensor of the given type. */
    public static Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Registering the sensor with the shadow SensorManager lets the app's sensor lookups find
        // it.
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    /** The sensor reports a reading to its listeners. */
    public static void reading(Sensor sensor, long timestamp, float... values) {
        // Only listeners registered for this sensor get the event, with the values and timestamp
        // given.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
    }
}
