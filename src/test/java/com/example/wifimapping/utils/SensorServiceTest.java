/*
 * Feeds scripted readings to a SensorService started by Robolectric and checks its logs and the
 * orientation it derives. startLogData begins a log for a sensor type or a derived type, and each
 * reading then adds a row of time and values. Row times count from a base set by the first reading
 * after logging begins or after the logs were last collected. Collecting the strings hands the
 * data over once and empties the log. Orientation comes from the rotation vector, or, when there
 * is none, from gravity and magnetic field together.
 */
package com.example.wifimapping.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.example.wifimapping.TestHost.reading;
import static com.example.wifimapping.TestHost.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    private final SensorManager sensors =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    /**
     * Kept in a field so that tearDown can destroy the service even when a test fails partway
     * through.
     */
    private ServiceController<SensorService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** A log string's numbers: values per row, row count, then the rows. */
    private static double[] numbers(String log) {
        // The log is split on single spaces, and every token, counts included, becomes a double so
        // it can be compared within a tolerance.
        String[] parts = log.split(" ");
        double[] res = new double[parts.length];
        for (int i = 0; i < parts.length; i++) res[i] = Double.parseDouble(parts[i]);
        return res;
    }

    @Test
    public void logsReadingsAndDerivedData() {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor linear = sensor(Sensor.TYPE_LINEAR_ACCELERATION);
        controller = Robolectric.buildService(SensorService.class).create();
        SensorService service = controller.get();
        service.startLogData(Sensor.TYPE_ACCELEROMETER);
        service.startLogData(SensorService.TYPE_ROTATION_MATRIX);
        service.startLogData(SensorService.TYPE_ROLLPITCHYAW);
        service.startLogData(SensorService.TYPE_LINEAR_ACCELERATION_GLOBAL);
        // Starting a log records nothing until a reading arrives.
        assertFalse(service.haveLoggedData(Sensor.TYPE_ACCELEROMETER));

        // turned 90 degrees to the left about the vertical axis
        reading(rotation, 1000, 0f, 0f, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5));
        reading(accelerometer, 1500, 1f, 2f, 3f);
        reading(accelerometer, 2500, 4f, 5f, 6f);
        reading(linear, 3000, 1f, 0f, 0f);

        assertTrue(service.haveLoggedData(Sensor.TYPE_ACCELEROMETER));
        // Four values per row (time plus x, y, z) and two rows. Times are relative to the rotation
        // reading at 1000, the first after logging began: 1500 - 1000 = 500 and 2500 - 1000 =
        // 1500.
        assertEquals("4 2 500.0 1.0 2.0 3.0 1500.0 4.0 5.0 6.0", service.getLoggedDataString(Sensor.TYPE_ACCELEROMETER));
        assertEquals("handed over once", "0 0", service.getLoggedDataString(Sensor.TYPE_ACCELEROMETER));
        // An unknown type is not an error; it reports no data and an empty list.
        assertFalse(service.haveLoggedData(12345));
        assertTrue(service.getLoggedData(12345).isEmpty());

        double[] matrix = numbers(service.getLoggedDataString(SensorService.TYPE_ROTATION_MATRIX));
        // Ten values per row (time plus nine matrix entries) and one row at time 0. The quaternion
        // (0, 0, √½, √½) is a 90° turn about z, which gives the rows (0,-1,0), (1,0,0) and
        // (0,0,1).
        double[] expected = {10, 1, 0, 0, -1, 0, 1, 0, 0, 0, 0, 1};
        assertArrayEquals(expected, matrix, 1e-6);
        double[] angles = numbers(service.getLoggedDataString(SensorService.TYPE_ROLLPITCHYAW));
        // From that same reading, the first angle is -π/2 and the other two are 0.
        assertArrayEquals(new double[]{4, 1, 0, -Math.PI / 2, 0, 0}, angles, 1e-6);
        double[] global = numbers(service.getLoggedDataString(SensorService.TYPE_LINEAR_ACCELERATION_GLOBAL));
        // Logged at 3000 - 1000 = 2000. The device's x acceleration (1,0,0) multiplied by the
        // matrix above gives (0,1,0) in global axes.
        assertArrayEquals(new double[]{4, 1, 2000, 0, 1, 0}, global, 1e-6);

        // all at once; the time base restarts at the next reading
        reading(accelerometer, 9000, 7f, 8f, 9f);
        HashMap<Integer, String> all = service.getLoggedDataStrings();
        // The base is still 1000, so 9000 is logged as 8000. The rotation matrix log has had
        // nothing new since it was read, so it gives "0 0".
        assertEquals("4 1 8000.0 7.0 8.0 9.0", all.get(Sensor.TYPE_ACCELEROMETER));
        assertEquals("0 0", all.get(SensorService.TYPE_ROTATION_MATRIX));
        reading(accelerometer, 9500, 1f, 1f, 1f);
        reading(accelerometer, 9700, 2f, 2f, 2f);
        // Collecting all logs reset the base, so the next reading, at 9500, becomes 0.0 and 9700
        // becomes 200.0.
        assertEquals("4 2 0.0 1.0 1.0 1.0 200.0 2.0 2.0 2.0", service.getLoggedDataString(Sensor.TYPE_ACCELEROMETER));

        reading(accelerometer, 9800, 3f, 3f, 3f);
        // clearLoggedData drops the row still pending from 9800.
        service.clearLoggedData();
        assertFalse(service.haveLoggedData(Sensor.TYPE_ACCELEROMETER));
        // After stopLogData, readings of that type are no longer recorded.
        service.stopLogData(Sensor.TYPE_ACCELEROMETER);
        reading(accelerometer, 9900, 3f, 3f, 3f);
        assertFalse(service.haveLoggedData(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void derivesOrientationFromGravityAndMagneticFieldWithoutARotationSensor() {
        // No rotation vector sensor is registered here, so the service has to combine these two
        // sensors.
        Sensor gravity = sensor(Sensor.TYPE_GRAVITY);
        Sensor magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        controller = Robolectric.buildService(SensorService.class).create();
        SensorService service = controller.get();
        service.startLogData(SensorService.TYPE_ROLLPITCHYAW);
        service.startRecordMotion();
        // startRecordMotion registers the service for gravity readings.
        assertTrue(shadowOf(sensors).hasListener(service, gravity));

        reading(gravity, 1000, 0f, 0f, 9.81f);
        // Gravity alone gives zeros. The gravity reading at 1000 becomes the log's time base, so
        // the row logged once the magnetic reading arrives has time 2000 - 1000 = 1000.
        assertArrayEquals(new float[]{0, 0, 0}, service.getRollPitchYaw(), 0f);
        // magnetic north along the device's x axis: the device faces west
        reading(magnetic, 2000, 30f, 0f, -40f);
        // The first angle of getRollPitchYaw is -π/2, the same value as the 90° turn in the
        // rotation test above.
        assertEquals(-Math.PI / 2, service.getRollPitchYaw()[0], 1e-5);
        // With the device flat, device z maps to global z. convertToLocal maps the global y axis
        // onto device x, the direction of magnetic north in the reading above.
        assertArrayEquals(new float[]{0, 0, 1}, service.convertToGlobal(new float[]{0, 0, 1}), 1e-5f);
        assertArrayEquals(new float[]{1, 0, 0}, service.convertToLocal(new float[]{0, 1, 0}), 1e-5f);
        // A vector that is not three values long gives null.
        assertNull(service.convertToGlobal(new float[]{1, 2}));
        // a row is logged once both readings have given an orientation
        assertArrayEquals(new double[]{4, 1, 1000, -Math.PI / 2, 0, 0},
                numbers(service.getLoggedDataString(SensorService.TYPE_ROLLPITCHYAW)), 1e-5);

        // Logging is stopped first, then motion recording; after both, the gravity listener is
        // gone.
        service.stopLogData(SensorService.TYPE_ROLLPITCHYAW);
        service.stopRecordMotion();
        assertFalse(shadowOf(sensors).hasListener(service, gravity));
    }

    @Test
    public void formatsReadings() {
        // round keeps the given number of significant digits and always shows a sign: 2.5 to 4
        // digits gives +2.500, and -1.23456 to 3 gives -1.23. Digits before the point are not cut,
        // so 12345.678 gives +12345.
        assertEquals("+2.500", SensorService.round(2.5, 4));
        assertEquals("-1.23", SensorService.round(-1.23456, 3));
        assertEquals("+12345", SensorService.round(12345.678, 3));
        // Each reading gets a label with its unit, then a new line, a tab and the value with three
        // decimals.
        assertEquals("Ambient Light (lux): \n\t+300.000", SensorService.getDataString(Sensor.TYPE_LIGHT, new float[]{300f}));
        // The fourth rotation value is shown as cos(theta/2), and the fifth as the heading in
        // radians.
        assertEquals("Rotation: <x,y,z>*sin(theta/2) = \n<+0.00000, +0.00000, +1.00000>\n\tcos(theta/2) = +0.00000"
                        + "\n\theading (rad): +0.50000",
                SensorService.getDataString(Sensor.TYPE_ROTATION_VECTOR, new float[]{0f, 0f, 1f, 0f, 0.5f}));
        // Null values give an empty string.
        assertEquals("", SensorService.getDataString(Sensor.TYPE_LIGHT, null));
    }
}
