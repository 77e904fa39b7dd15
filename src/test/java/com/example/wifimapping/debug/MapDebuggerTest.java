/*
 * Runs MapDebugger against a MapService created through TestHost.boundService and the stub server,
 * with credentials and a 200 ms user fetch interval stored first. It waits for the debugger's log
 * to show the received positions and the user fetch. It then checks the status text and the colour
 * of each kind of log line, that scroll lock follows new lines, and that clearing the log empties
 * it while new lines keep coming.
 */
package com.example.wifimapping.debug;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.wifimapping.R;
import com.example.wifimapping.TestHost;
import com.example.wifimapping.utils.MapService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MapDebuggerTest {
    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * Returns the index of the first log line starting with the prefix, or -1; every child is
     * expected to be a TextView.
     */
    private static int lineWith(LinearLayout log, String start) {
        for (int i = 0; i < log.getChildCount(); i++) {
            if (((TextView) log.getChildAt(i)).getText().toString().startsWith(start)) return i;
        }
        return -1;
    }

    @Test
    public void showsTheServiceStatusLogAndItemUpdates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The 200 ms interval makes fetches repeat fast enough to pass 60 lines within waitFor's
        // 15 s.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_key_profile_username), "erin")
                .putString(app.getString(R.string.settings_key_profile_password), "erin123")
                .putString(app.getString(R.string.settings_key_editService_fetchUsersInterval), "200").commit();
        // The service is bound before the activity is built, so the screen's bind gets this
        // service's binder.
        ServiceController<MapService> service = TestHost.boundService(MapService.class);
        ActivityController<MapDebugger> controller = Robolectric.buildActivity(MapDebugger.class).setup();
        MapDebugger activity = controller.get();
        LinearLayout log = (LinearLayout) activity.findViewById(R.id.map_debug_ll);
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.map_debug_sv);

        assertTrue(TestHost.waitFor(() -> lineWith(log, "Received Positions for 1 items") >= 0
                && lineWith(log, "Successfully fetched 1 user positions") >= 0));
        assertEquals("Connected to Map Service, waiting for updates",
                ((TextView) activity.findViewById(R.id.map_debug_tv_status)).getText().toString());
        assertEquals(0xFFEE7700, ((TextView) log.getChildAt(lineWith(log, "Binding to mapService"))).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) log.getChildAt(lineWith(log, "Received Positions"))).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) log.getChildAt(lineWith(log, "Successfully fetched"))).getCurrentTextColor());

        // scroll lock keeps the newest line in view
        assertTrue(((ToggleButton) activity.findViewById(R.id.map_debug_button_scrollLock)).isChecked());
        // With scroll lock on, the view scrolls down once the lines overflow it.
        assertTrue(TestHost.waitFor(() -> log.getChildCount() > 60 && scroll.getScrollY() > 0));

        // Called as the button's handler with no view; service updates keep arriving afterwards,
        // so a new positions line shows up.
        activity.clearLog(null);
        assertEquals(0, log.getChildCount());
        assertTrue(TestHost.waitFor(() -> lineWith(log, "Received Positions for 1 items") >= 0));
        service.destroy();
        controller.pause().stop();
    }
}
