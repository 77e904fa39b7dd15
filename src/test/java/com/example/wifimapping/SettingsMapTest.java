/*
 * Builds SettingsMap and checks that its options menu grows from 3 to 8 items once the
 * developer-mode preference is true, that the motion debugger item starts MotionDebugger, and that
 * logout finishes the screen.
 */
package com.example.wifimapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsMapTest {
    @Test
    public void opensWithItsMenu() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsMap activity = Robolectric.buildActivity(SettingsMap.class).setup().get();
        assertNotNull(activity.getPreferenceScreen());
        // Each check uses a fresh menu, because onCreateOptionsMenu adds its items to the menu it
        // is given.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());

        // commit writes synchronously, so the next menu build already sees developer mode on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_key_misc_developerMode), true).commit();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(8, menu.size());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_debug_motion));
        assertEquals(com.example.wifimapping.debug.MotionDebugger.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        assertTrue(activity.isFinishing());
    }
}
