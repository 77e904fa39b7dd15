/*
 * Checks the sensor list screen: one row per available sensor, readings streamed only into ticked
 * rows, and a listen button that pauses and resumes streaming. Two fake sensors exist and the
 * SensorService is bound before the activity starts. The list fills after setup, hence the wait
 * for two rows. The button stays disabled while no row is ticked, whether the screen is listening
 * or paused, and a ticked row keeps streaming after the activity is paused and resumed.
 */
package com.example.wifimapping.debug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Button;
import android.widget.ListView;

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

@RunWith(RobolectricTestRunner.class)
public class SensorDebuggerTest {
    private final SensorManager sensors =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    @Test
    public void checkedRowsStreamReadingsAndPauseResumes() throws Exception {
        Sensor accelerometer = TestHost.sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor light = TestHost.sensor(Sensor.TYPE_LIGHT);
        ServiceController<SensorService> service = TestHost.boundService(SensorService.class);

        ActivityController<SensorDebugger> controller = Robolectric.buildActivity(SensorDebugger.class).setup();
        SensorDebugger activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.sensor_debug_lv_sensors);
        Button listen = (Button) activity.findViewById(R.id.sensor_debug_btn_listen);
        // The list is filled after setup, so its count is polled rather than read once.
        TestHost.waitFor(() -> list.getCount() == 2);
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("Acceleration: "));
        assertTrue(((String) list.getItemAtPosition(1)).startsWith("Light: "));
        assertFalse(listen.isEnabled());

        // performItemClick(view, position, id) toggles the row at position 0, which is the
        // accelerometer row.
        list.performItemClick(null, 0, 0);
        assertTrue(listen.isEnabled());
        TestHost.reading(accelerometer, 1000, 1f, 2f, 9.5f);
        // The light row is unticked, so this reading must leave that row as a single label line.
        TestHost.reading(light, 1000, 300f);
        // The condition is always true, so the call serves only for whatever processing
        // TestHost.waitFor does before it checks. The rows are read after that.
        TestHost.waitFor(() -> true);
        assertTrue(((String) list.getItemAtPosition(0)).contains(
                "Acceleration (m/s^2): <x,y,z> = \n<+1.00000, +2.00000, +9.50000>"));
        assertEquals(1, ((String) list.getItemAtPosition(1)).split("\n").length);

        listen.performClick();
        assertEquals("Resume", listen.getText().toString());
        assertFalse(shadowOf(sensors).hasListener(service.get()));
        // paused, the only row unticked and another ticked: listening can still be resumed
        list.performItemClick(null, 0, 0);
        // Unticking the only ticked row while paused disables the button, since resuming would
        // then stream nothing.
        assertFalse(listen.isEnabled());
        list.performItemClick(null, 1, 1);
        assertTrue(listen.isEnabled());
        // These two clicks return to the state where only the accelerometer row is ticked, before
        // resuming.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        listen.performClick();
        assertEquals("Pause", listen.getText().toString());
        TestHost.reading(accelerometer, 2000, 3f, 2f, 1f);
        TestHost.waitFor(() -> true);
        assertTrue(((String) list.getItemAtPosition(0)).contains("<+3.00000, +2.00000, +1.00000>"));

        // leaving the screen and coming back: the checked row streams again
        controller.pause().resume();
        TestHost.waitFor(() -> true);
        TestHost.reading(accelerometer, 3000, 4f, 5f, 6f);
        TestHost.waitFor(() -> true);
        assertTrue(((String) list.getItemAtPosition(0)).contains("<+4.00000, +5.00000, +6.00000>"));
        controller.pause();
        service.destroy();
    }
}
