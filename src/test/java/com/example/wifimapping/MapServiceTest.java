/*
 * Runs MapService as a created service under Robolectric against the test server and observes it
 * only through the broadcasts it sends. setUp stores an account in default preferences and
 * registers one receiver that records every status, connection, map, item and log broadcast into a
 * shared list, and the helpers filter that list by action and read the extras. Each test writes
 * its interval and connection preferences before building the service, because the interval test
 * shows they are read at create. tearDown destroys whichever service the test built.
 */
package com.example.wifimapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.example.wifimapping.utils.MapItem;
import com.example.wifimapping.utils.MapService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Filled by the receiver in arrival order; JUnit makes a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();
    private WifiManager wifi;
    /**
     * Assigned by each test itself, after it has written the preferences the service reads at
     * create.
     */
    private ServiceController<MapService> service;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void setUp() {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The item assertions below expect this account's label to be the only one in every users
        // update.
        prefs.edit().putString(app.getString(R.string.settings_key_profile_username), "erin")
                .putString(app.getString(R.string.settings_key_profile_password), "erin123").commit();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{MapService.STATUS, MapService.CONNECTION, MapService.NEW_MAP,
                MapService.MAP_ITEMS, MapService.LOG}) filter.addAction(action);
        // Registered on the application context, so it catches the service's broadcasts whatever
        // context sends them; it is never unregistered within a test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private List<Intent> received(String action) {
        List<Intent> res = new ArrayList<>();
        // Keeps arrival order, so index 0 is the first broadcast of that action and the last index
        // the latest.
        for (Intent intent : received) if (intent.getAction().equals(action)) res.add(intent);
        return res;
    }

    private List<String> statuses() {
        List<String> res = new ArrayList<>();
        // The status text travels in an extra keyed by the same STATUS string as the action.
        for (Intent intent : received(MapService.STATUS)) res.add(intent.getStringExtra(MapService.STATUS));
        return res;
    }

    private static List<String> labels(Intent itemsUpdate) {
        List<String> res = new ArrayList<>();
        // Item updates carry their items as a parcelable list under the action's own name; an
        // intent without that extra would make the loop throw.
        ArrayList<MapItem> items = itemsUpdate.getParcelableArrayListExtra(MapService.MAP_ITEMS);
        for (MapItem item : items) res.add(item.getLabel());
        return res;
    }

    @Test
    public void fetchesAtTheSetIntervalsAndBroadcastsMapAndItems() throws Exception {
        // A 150 ms users interval gives several users updates within one wait, while a 60000 ms
        // POI interval lets the POI fetch run only once at start.
        prefs.edit().putString(app.getString(R.string.settings_key_editService_fetchUsersInterval), "150")
                .putString(app.getString(R.string.settings_key_editService_fetchPOIsInterval), "60000").commit();
        service = Robolectric.buildService(MapService.class).create();
        service.get().setBroadcastLogs(true);

        // At least five item updates, one of them empty: with no POI filter chosen yet, the
        // start-up POI fetch yields no items.
        assertTrue(TestHost.waitFor(() -> received(MapService.MAP_ITEMS).size() >= 5
                && received(MapService.MAP_ITEMS).stream().anyMatch(update -> labels(update).isEmpty())));
        assertEquals(1, received(MapService.NEW_MAP).size());
        // The map is the bitmap decoded from the server's room image, 600 pixels high.
        assertEquals(600, service.get().getMap().getHeight());
        // the POI fetch ran once (no POIs chosen yet); every other update is a users fetch
        int empty = 0;
        for (Intent update : received(MapService.MAP_ITEMS)) {
            if (labels(update).isEmpty()) empty++;
            else assertEquals(List.of("erin"), labels(update));
        }
        // Exactly one empty update shows the POI fetch did not repeat during the test.
        assertEquals(1, empty);

        boolean logged = false;
        for (Intent log : received(MapService.LOG)) {
            // Log broadcasts arrive only because setBroadcastLogs(true) was called; the color
            // extra defaults to 0, so a log without one never matches.
            logged |= log.getStringExtra(MapService.LOG).startsWith("Successfully fetched 1 user positions")
                    && log.getIntExtra(MapService.LOG_COLOR, 0) == Color.BLACK;
        }
        assertTrue(logged);

        // a new POI filter fetches at once
        HashMap<String, String> pois = new HashMap<>();
        pois.put("name", "all");
        pois.put("type", "Food");
        // New POI arguments trigger a fetch at once instead of after the 60 s interval; getPOIList
        // is keyed by type, then category, and holds POI names.
        service.get().setFetchPOIArgs(pois);
        assertTrue(TestHost.waitFor(() -> service.get().getPOIList().containsKey("Food")));
        assertEquals(List.of("Cafe"), service.get().getPOIList().get("Food").get("Drinks"));

        // live preference change: a long interval stops the users updates; a bad value is ignored
        String usersInterval = app.getString(R.string.settings_key_editService_fetchUsersInterval);
        // The first write switches to a long interval; the second writes a non-number, which must
        // leave 60000 in force rather than reset or crash the timer.
        prefs.edit().putString(usersInterval, "60000").commit();
        prefs.edit().putString(usersInterval, "soon").commit();
        Thread.sleep(1000);
        TestHost.waitFor(() -> true);
        // The count is taken after one second of real time, so an in-flight users fetch has
        // landed; 600 ms later, four 150 ms intervals, it must not have grown.
        int updates = received(MapService.MAP_ITEMS).size();
        Thread.sleep(600);
        TestHost.waitFor(() -> true);
        assertEquals(updates, received(MapService.MAP_ITEMS).size());
    }

    @Test
    public void anEmptiedIntervalGivesTheDefaultAtTheNextStart() throws Exception {
        // Empty strings are what a cleared settings field stores; the service falls back to 5000
        // and 30000 ms, as asserted below.
        prefs.edit().putString(app.getString(R.string.settings_key_editService_fetchUsersInterval), "")
                .putString(app.getString(R.string.settings_key_editService_fetchPOIsInterval), "").commit();
        service = Robolectric.buildService(MapService.class).create();
        // Read by reflection because the service has no getter; the strings must match its field
        // names.
        assertEquals(5000, (int) ReflectionHelpers.getField(service.get(), "fetchUsersInterval"));
        assertEquals(30000, (int) ReflectionHelpers.getField(service.get(), "fetchPOIsInterval"));
        // The service still fetches with the default intervals.
        assertTrue(TestHost.waitFor(() -> !received(MapService.MAP_ITEMS).isEmpty()));
    }

    @Test
    public void forceConnectsToTheDesiredAccessPoint() throws Exception {
        // forceConnect makes the service switch wifi on and join the access point named by the
        // provider setting.
        prefs.edit().putBoolean(app.getString(R.string.settings_key_editService_forceConnect), true)
                .putString(app.getString(R.string.settings_key_editProvider_AP), "WiFiMap").commit();
        // Wifi starts disabled so the test can see the service enable it during create.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[WPA2]", -60, 2437)));
        service = Robolectric.buildService(MapService.class).create();
        assertTrue(wifi.isWifiEnabled());

        // the host tells of the state change; the scan finds no provider
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // The first scan holds only another network, so the provider is reported missing; the
        // first connection broadcast must carry false, and the default of true makes a missing
        // extra fail.
        assertTrue(TestHost.waitFor(() -> statuses().contains("Map provider (WiFiMap) not found")));
        assertTrue(statuses().contains("Scanning for wifi networks..."));
        assertTrue(statuses().contains("Not connected to location provider (WiFiMap)"));
        assertFalse(received(MapService.CONNECTION).get(0).getBooleanExtra(MapService.CONNECTION, true));

        // the retry scan finds it: the open network is added and enabled
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[WPA2]", -60, 2437),
                ShadowScanResult.newInstance(" WiFiMap ", "00:11:22:33:44:01", "[ESS]", -40, 2412)));
        // Advances the main looper clock five seconds so the service's scheduled retry scan runs
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(TestHost.waitFor(() -> statuses().contains("Connecting to map provider (WiFiMap)")));
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps SSIDs in double quotes, and the spaces from the scan result stay
        // inside them.
        assertEquals("\" WiFiMap \"", added.SSID);
        // KeyMgmt.NONE is the open-network setting, matching the scan result's capabilities.
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The enabled network must be the one just added, compared by network id.
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // connected: the quoted SSID matches the desired AP
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info gives the SSID without padding; the service still counts it as the
        // desired access point.
        shadowOf(info).setSSID("WiFiMap");
        shadowOf(info).setBSSID("00:11:22:33:44:01");
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertTrue(TestHost.waitFor(() -> statuses().contains("Connected to location provider (WiFiMap)")));
        // The latest connection broadcast must now report true.
        Intent last = received(MapService.CONNECTION).get(received(MapService.CONNECTION).size() - 1);
        assertTrue(last.getBooleanExtra(MapService.CONNECTION, false));
    }
}
