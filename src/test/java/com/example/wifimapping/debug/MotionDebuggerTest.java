/*
 * Drives the motion debugging screen with scripted sensor readings and checks the text it shows,
 * the compass it draws and its listen button. A fake rotation sensor and a fake
 * linear-acceleration sensor are registered, and the SensorService is bound, before the activity
 * starts, so the activity can attach to that service. The test then waits until the service
 * listens to the sensor manager before it feeds in readings. Readings go in in timestamp order,
 * since the shown velocity and position are built from the gaps between them.
 */
package com.example.wifimapping.debug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Button;
import android.widget.TextView;

import com.example.wifimapping.R;
import com.example.wifimapping.TestHost;
import com.example.wifimapping.utils.SensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MotionDebuggerTest {
    private final SensorManager sensors =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    /**
     * Reads the current text of one of the activity's TextViews by resource id, as a plain String.
     */
    private String text(MotionDebugger activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsOrientationMotionStepsAndCompass() throws Exception {
        Sensor rotation = TestHost.sensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor linear = TestHost.sensor(Sensor.TYPE_LINEAR_ACCELERATION);
        ServiceController<SensorService> service = TestHost.boundService(SensorService.class);
        ActivityController<MotionDebugger> controller = Robolectric.buildActivity(MotionDebugger.class).setup();
        MotionDebugger activity = controller.get();
        // Readings sent before the service has registered as a listener would not reach it, so
        // this wait comes before any reading.
        TestHost.waitFor(() -> shadowOf(sensors).hasListener(service.get()));

        // device lying flat, facing north; it is pushed up and slows down again: one step
        TestHost.reading(rotation, 900_000_000L, 0f, 0f, 0f, 1f);
        // Timestamps are in nanoseconds, 0.3 s apart. With the identity quaternion above, device
        // and global axes coincide, so z acceleration shows unchanged as global Z.
        TestHost.reading(linear, 1_000_000_000L, 0f, 0f, 2f);
        TestHost.reading(linear, 1_300_000_000L, 0f, 0f, 3f);
        TestHost.reading(linear, 1_600_000_000L, 0f, 0f, 2f);
        assertTrue(TestHost.waitFor(() -> text(activity, R.id.motion_debug_tv_motion).contains("Steps taken: 1")));
        assertTrue(text(activity, R.id.motion_debug_tv_orientation).contains("Azimuth: \t+0.000"));
        assertTrue(text(activity, R.id.motion_debug_tv_deviceAxes).contains("<1,0,0> = < +1.00, +0.00, +0.00 >"));
        String motion = text(activity, R.id.motion_debug_tv_motion);
        assertTrue(motion, motion.contains("Device acceleration in global frame:\n  X: \t0.0\n  Y: \t0.0\n  Z: \t2.0"));
        // The expected numbers match stepping each earlier value over the 0.3 s gap: velocity
        // 2*0.3 + 3*0.3 = 1.5, and position 0*0.3 + 0.6*0.3 = 0.18, using the velocity 0.6 reached
        // at the middle reading.
        assertTrue(motion, motion.contains("Device velocity in global frame:\n  X: \t0.0\n  Y: \t0.0\n  Z: \t1.5"));
        assertTrue(motion, motion.contains("Device position in global frame:\n  X: \t0.0\n  Y: \t0.0\n  Z: \t0.18"));

        // the compass: north points straight up from the middle of the 250 px image
        ShadowLegacyCanvas compass = (ShadowLegacyCanvas) shadowOf((Canvas) ReflectionHelpers.getField(activity, "orientationCanvas"));
        boolean north = false;
        for (int i = 0; i < compass.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = compass.getDrawnLine(i);
            // Only a red line from the centre (125,125) straight up to y 13 counts; lines in other
            // colours or positions are passed over.
            north |= line.paint.getColor() == Color.RED && line.startX == 125 && line.startY == 125
                    && line.stopX == 125 && line.stopY == 13;
        }
        assertTrue(north);

        Button listen = (Button) activity.findViewById(R.id.motion_debug_btn_listen);
        // Each click toggles both the button label and the service's registration with the sensor
        // manager.
        listen.performClick();
        assertEquals("Resume", listen.getText().toString());
        assertFalse(shadowOf(sensors).hasListener(service.get()));
        listen.performClick();
        assertEquals("Pause", listen.getText().toString());
        assertTrue(shadowOf(sensors).hasListener(service.get()));
        controller.pause();
        service.destroy();
    }
}
