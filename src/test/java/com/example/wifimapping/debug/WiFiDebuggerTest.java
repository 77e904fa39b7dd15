/*
 * Runs the WiFi debugging screen against Robolectric's shadow WifiManager and the test server.
 * WiFi starts disabled. Three scan results, one saved network and a current connection are set on
 * the shadow before the activity is built, so the screen sees them from its first pass. The test
 * then walks the steps a user would take: enable WiFi, scan, pick an access point, connect and
 * disconnect, and fetch a text file through the connected one. Each step depends on the one
 * before; for example, the scan button stays disabled until WiFi is on.
 */
package com.example.wifimapping.debug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wifimapping.R;
import com.example.wifimapping.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiFiDebuggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The server is started once for the whole class, before any test builds the activity.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * Finds the list row whose text equals label exactly. Every child is cast to TextView, and a
     * missing label fails the test with that label in the message.
     */
    private static TextView row(LinearLayout list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (row.getText().toString().equals(label)) return row;
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void scansSelectsConnectsAndReadsTheProvider() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        // The scan order is WiFiMap, Cafe, Library, yet the list shows Cafe first.
        shadowOf(wifi).setScanResults(new ArrayList<>(List.of(
                ShadowScanResult.newInstance("WiFiMap", "00:11:22:33:44:01", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[WPA2]", -60, 2437),
                ShadowScanResult.newInstance("Library", "00:11:22:33:44:03", "[ESS]", -75, 5180))));
        WifiConfiguration library = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in double quotes, so this saved network matches the
        // scan result named Library.
        library.SSID = "\"Library\"";
        wifi.addNetwork(library);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("WiFiMap");
        shadowOf(connected).setBSSID("00:11:22:33:44:01");
        shadowOf(wifi).setConnectionInfo(connected);

        WiFiDebugger activity = Robolectric.buildActivity(WiFiDebugger.class).setup().get();
        // onCreateOptionsMenu must return true for Android to show the menu.
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        Button enable = (Button) activity.findViewById(R.id.debug_button_enable);
        Button scan = (Button) activity.findViewById(R.id.debug_button_scan);
        Button connect = (Button) activity.findViewById(R.id.debug_button_connect);
        Button getData = (Button) activity.findViewById(R.id.debug_button_getData);
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.debug_ll_list);
        TextView data = (TextView) activity.findViewById(R.id.debug_tv_data);
        assertEquals("Enable WiFi", enable.getText().toString());
        assertFalse(scan.isEnabled());

        enable.performClick();
        assertTrue(wifi.isWifiEnabled());
        // The button label is checked only after this state-change broadcast has been sent and
        // handled.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        TestHost.waitFor(() -> true);
        assertEquals("Disable WiFi", enable.getText().toString());

        scan.performClick();
        // Each scan result becomes one TextView row labelled "SSID: BSSID".
        assertTrue(TestHost.waitFor(() -> list.getChildCount() == 3));
        assertEquals("Cafe: 00:11:22:33:44:02", ((TextView) list.getChildAt(0)).getText().toString());
        int green = app.getResources().getColor(R.color.green);
        // Row colours mark each access point's state: green for the connected one, orange_dark for
        // the one with a saved configuration, and black for the rest.
        assertEquals(green, row(list, "WiFiMap: 00:11:22:33:44:01").getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.orange_dark),
                row(list, "Library: 00:11:22:33:44:03").getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.black),
                row(list, "Cafe: 00:11:22:33:44:02").getCurrentTextColor());
        // Connect stays disabled until a row is selected.
        assertFalse(connect.isEnabled());

        // an AP that isn't connected: connect, then disconnect
        row(list, "Cafe: 00:11:22:33:44:02").performClick();
        // Selecting a row fills the detail text with the scan result's fields, with frequency in
        // MHz and level in dB.
        assertTrue(data.getText().toString().startsWith("Name: Cafe\nAddress: 00:11:22:33:44:02\nCapabilities: [WPA2]"
                + "\nFrequency / Level (RSSI): 2437 MHz  /  -60 dB"));
        // getData is enabled only for the connected access point, so it is off for Cafe.
        assertFalse(getData.isEnabled());
        assertEquals("Connect", connect.getText().toString());
        connect.performClick();
        assertEquals("Disconnect", connect.getText().toString());
        // getLastEnabledNetwork() gives a pair whose first element is the network id. That id
        // leads back to the configuration the connect step added, with its SSID in quotes.
        int cafeId = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"Cafe\"", shadowOf(wifi).getWifiConfiguration(cafeId).SSID);
        connect.performClick();
        assertEquals("Connect", connect.getText().toString());

        // the connected AP: data from the location provider's page
        row(list, "WiFiMap: 00:11:22:33:44:01").performClick();
        assertTrue(getData.isEnabled());
        getData.performClick();
        assertTrue(TestHost.waitFor(() -> data.getText().toString().startsWith("Time to get text file: ")));
        // (?s) lets the dot match newlines, since the fetched contents span several lines; the
        // line for alice comes from the server's data.
        assertTrue(data.getText().toString().matches("(?s)Time to get text file: \\d+ms\nContents:\n.*alice 150:150 floor1.png.*"));
    }
}
