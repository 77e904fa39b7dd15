/*
 * Checks the developer settings screen under Robolectric by stubbing the Wi-Fi manager with a MAC,
 * an IP address and four scan results, building SettingsDev, then driving its preference dialogs
 * and reading back the default shared preferences. The helpers find a preference by its
 * string-resource key, fire its click listener to get the dialog it shows, and pick the first view
 * of a type in that dialog's tree through TestHost.views. The Wi-Fi stubs must be in place before
 * the activity is built, because the MAC and IP summaries are checked straight after setup.
 */
package com.example.wifimapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsDevTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsDev activity;

    /**
     * Looks the preference up by the string behind the resource id, so it returns null if that key
     * isn't on the screen.
     */
    private Preference preference(int key) {
        return activity.getPreferenceScreen().findPreference(app.getString(key));
    }

    /**
     * Calls the click listener directly instead of clicking a list row, then takes whatever dialog
     * was shown last; if the listener shows no dialog, this returns an earlier one or null.
     */
    private Dialog open(int key) {
        Preference preference = preference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search, so this is the first match in layout order; it throws if the tree holds
     * no view of that type.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        return TestHost.views(root, type).get(0);
    }

    @Test
    public void showsTheDeviceAndChoosesProviderSensorsAndServiceOptions() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // WiFiMap appears twice, Cafe once and one name is blank, so the dialog's list should hold
        // two entries, with Cafe before WiFiMap.
        List<ScanResult> scan = new java.util.ArrayList<>(List.of(
                ShadowScanResult.newInstance("WiFiMap", "00:11:22:33:44:01", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[WPA2]", -60, 2437),
                ShadowScanResult.newInstance("WiFiMap", "00:11:22:33:44:03", "[ESS]", -70, 2462),
                ShadowScanResult.newInstance(" ", "00:11:22:33:44:04", "[ESS]", -80, 2462)));
        shadowOf(wifi).setScanResults(scan);

        activity = Robolectric.buildActivity(SettingsDev.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("aa:bb:cc:dd:ee:ff", preference(R.string.settings_key_editService_MAC).getSummary());
        assertEquals("192.168.1.23", preference(R.string.settings_key_editService_IP).getSummary());
        // The IP address is shown but can't be edited.
        assertFalse(preference(R.string.settings_key_editService_IP).isEnabled());

        // access point: scanned names, sorted and listed once; an empty name isn't saved
        Dialog dialog = open(R.string.settings_key_editProvider_AP);
        View root = dialog.getWindow().getDecorView();
        ListView aps = find(root, ListView.class);
        // The list fills after the dialog opens, so the main looper is run until both names are
        // in.
        TestHost.waitFor(() -> aps.getCount() == 2);
        assertEquals("Cafe", aps.getItemAtPosition(0));
        assertEquals("WiFiMap", aps.getItemAtPosition(1));
        EditText name = find(root, EditText.class);
        assertEquals("WiFiMap", name.getText().toString());
        // With the field empty, the button keeps the dialog open and stores nothing.
        name.setText("");
        find(root, Button.class).performClick();
        assertTrue(dialog.isShowing());
        // Tapping row 0 copies its name into the field.
        aps.performItemClick(null, 0, 0);
        assertEquals("Cafe", name.getText().toString());
        find(root, Button.class).performClick();
        assertFalse(dialog.isShowing());
        String apKey = app.getString(R.string.settings_key_editProvider_AP);
        assertEquals("Cafe", prefs.getString(apKey, ""));

        // sensor fields: saved as a set, checked again on reopening
        dialog = open(R.string.settings_key_editService_sendSensorFields);
        ListView fields = find(dialog.getWindow().getDecorView(), ListView.class);
        // Rows 0 and 3 are Acceleration and Rotation, and the stored set holds their names, not
        // their positions.
        fields.setItemChecked(0, true);
        fields.setItemChecked(3, true);
        find(dialog.getWindow().getDecorView(), Button.class).performClick();
        String fieldsKey = app.getString(R.string.settings_key_editService_sendSensorFields);
        assertEquals(Set.of("Acceleration", "Rotation"), prefs.getStringSet(fieldsKey, null));
        dialog = open(R.string.settings_key_editService_sendSensorFields);
        fields = find(dialog.getWindow().getDecorView(), ListView.class);
        // Reopening rebuilds the checks from the stored set, so rows 0 and 3 are on and row 1 is
        // off.
        assertTrue(fields.isItemChecked(0) && fields.isItemChecked(3) && !fields.isItemChecked(1));

        // the map service's options, with their defaults
        assertEquals("5000", prefs.getString(app.getString(R.string.settings_key_editService_fetchUsersInterval), ""));
        assertEquals("30000", prefs.getString(app.getString(R.string.settings_key_editService_fetchPOIsInterval), ""));
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_key_editService_forceConnect), true));
        assertTrue(prefs.getBoolean(app.getString(R.string.settings_key_editService_logging), false));
    }
}
