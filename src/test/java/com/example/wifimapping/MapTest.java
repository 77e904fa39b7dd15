/*
 * Drives the Map activity against the test server, with MapService bound through TestHost before
 * the screen opens. Every test stores credentials and a 200 ms users interval, then calls openMap,
 * which builds the activity and waits until it shows the very bitmap the service holds. openMap
 * then dismisses the tutorial and returns the shadow of the activity's drawing canvas, whose
 * recorded text, lines and bitmaps the assertions read. press turns source-map pixels into window
 * coordinates through the displayed scale, the view's image matrix and its window offset, so
 * touches land where a finger would. The tests cover drawing, item details, navigation, both
 * filter dialogs and the options menu.
 */
package com.example.wifimapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Map signed in as bob (data user in the north-east room), with MapService bound as the host binds it. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private Application app;
    private ServiceController<MapService> service;
    /**
     * Stays null in a test that never opens the map, which tearDown checks before destroying it.
     */
    private ActivityController<Map> controller;
    private Map map;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void signedInAsBob() {
        app = RuntimeEnvironment.getApplication();
        // A 200 ms users interval keeps item updates and redraws coming quickly, so the waits
        // below succeed soon.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_key_profile_username), "bob")
                .putString(app.getString(R.string.settings_key_profile_password), "bob123")
                .putString(app.getString(R.string.settings_key_editService_fetchUsersInterval), "200")
                .commit();
        service = TestHost.boundService(MapService.class);
    }

    @After
    public void tearDown() {
        service.destroy();
        if (controller != null) controller.destroy();
        // Clears the JVM-wide default uncaught exception handler so that none set during this test
        // outlives it.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private ShadowLegacyCanvas openMap() throws Exception {
        controller = Robolectric.buildActivity(Map.class).setup();
        map = controller.get();
        // the room's map from the server has replaced the loading image
        assertTrue(TestHost.waitFor(() -> service.get().getMap() != null
                && ReflectionHelpers.getField(map, "mapBitmap") == service.get().getMap()));
        // the user has dismissed the map tutorial, which covers the map until then
        map.findViewById(R.id.map_iv_tutorial).performLongClick();
        Canvas canvas = ReflectionHelpers.getField(map, "canvas");
        // The shadow records every drawText, drawLine and drawBitmap the activity issues on this
        // canvas, across redraws until resetCanvasHistory.
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    private List<String> texts(ShadowLegacyCanvas canvas) {
        List<String> res = new ArrayList<>();
        // Returns drawn texts in draw order, including repeats from every redraw since the last
        // reset.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) res.add(canvas.getDrawnTextEvent(i).text);
        return res;
    }

    /** Displayed map pixels per source-map pixel. */
    private float scale() {
        // For example, a drawable 1200 pixels wide over the 600-pixel map gives 2, so source pixel
        // 150 lies at 300 in drawable space.
        return ((ImageView) map.findViewById(R.id.map_iv_map)).getDrawable().getIntrinsicWidth()
                / (float) service.get().getMap().getWidth();
    }

    /** Presses the map at a point in source-map pixels, as a finger on the screen would. */
    private void press(int x, int y, boolean longPress) {
        ImageView view = map.findViewById(R.id.map_iv_map);
        // Source pixels times the scale give drawable coordinates; mapPoints then applies the
        // image matrix's fit and offset to give view coordinates.
        float[] pt = {x * scale(), y * scale()};
        view.getImageMatrix().mapPoints(pt);
        int[] at = new int[2];
        // Adding the view's position in the window gives coordinates the decor view can dispatch,
        // as a real touch would arrive.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        map.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pt[0] + at[0], pt[1] + at[1], 0));
        // Sent after the down event, so the long click follows this press's point.
        if (longPress) view.performLongClick();
    }

    private LinearLayout details() {
        return map.findViewById(R.id.map_ll_details);
    }

    private Button detailsButton(String text) {
        for (int i = 0; i < details().getChildCount(); i++) {
            View child = details().getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) return (Button) child;
        }
        // Throwing AssertionError makes a missing button fail the test with the button's text.
        throw new AssertionError("no button " + text);
    }

    @Test
    public void drawsTheRoomWithPeoplePOIsLabelsAndServerIcons() throws Exception {
        // Asks for all users shown by name; the string is passed to the service as it stands.
        service.get().setFetchUserArgs("users=all&anon=false");
        HashMap<String, String> pois = new HashMap<>();
        pois.put("name", "all");
        service.get().setFetchPOIArgs(pois);
        ShadowLegacyCanvas canvas = openMap();

        assertEquals(600, service.get().getMap().getWidth());
        TextView status = map.findViewById(R.id.map_tv_status);
        // The status the screen shows once bound, before any wifi broadcast.
        assertEquals("Connected to Map Service, waiting for updates", status.getText().toString());
        // A wifi state broadcast makes the service report its provider status, which the screen
        // copies into the status view.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertTrue(TestHost.waitFor(() -> status.getText().toString().equals("Not connected to location provider (WiFiMap)")));
        assertTrue(TestHost.waitFor(() -> texts(canvas).containsAll(List.of(
                "bob", "alice", "carol", "erin", "Cafe", "Vending machine", "Printer", "Help desk"))));
        // Checked after the wait, so at least one full redraw of users and POIs has happened
        // without this name.
        assertFalse(texts(canvas).contains("dave"));

        // the server's icons: bob's own position icon, the others' position icon
        assertTrue(TestHost.waitFor(() -> ReflectionHelpers.getField(map, "myPositionBitmap") != null
                && ReflectionHelpers.getField(map, "userPositionBitmap") != null));
        // Shadow bitmaps carry a description, and the canvas description lists those of bitmaps
        // drawn onto it, so naming the two icons shows that both were drawn.
        shadowOf((Bitmap) ReflectionHelpers.getField(map, "myPositionBitmap")).setDescription("own position icon");
        shadowOf((Bitmap) ReflectionHelpers.getField(map, "userPositionBitmap")).setDescription("other position icon");
        assertTrue(TestHost.waitFor(() -> canvas.getDescription().contains("own position icon")
                && canvas.getDescription().contains("other position icon")));

        // leaving the screen and coming back leaves one registration per receiver
        controller.pause().resume().pause().resume();
        int itemReceivers = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(MapService.MAP_ITEMS)) itemReceivers++;
        }
        assertEquals(1, itemReceivers);
    }

    @Test
    public void tappingAnItemShowsItsDetails() throws Exception {
        // Only one user and one POI are fetched, so each press can hit only one item.
        service.get().setFetchUserArgs("users=alice&anon=false");
        HashMap<String, String> pois = new HashMap<>();
        pois.put("name", "Vending machine");
        service.get().setFetchPOIArgs(pois);
        ShadowLegacyCanvas canvas = openMap();
        assertTrue(TestHost.waitFor(() -> texts(canvas).containsAll(List.of("alice", "Vending machine"))));

        // the whole picture lies inside the map view, and a finger on the screen reaches the room's bottom quarter
        ImageView view = map.findViewById(R.id.map_iv_map);
        float[] corners = {0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight()};
        view.getImageMatrix().mapPoints(corners);
        // Maps the drawable's corners through the image matrix into view coordinates; all four
        // must fall inside the view's bounds, so no part of the map is cut off.
        assertTrue(corners[0] >= 0 && corners[1] >= 0 && corners[2] <= view.getWidth() && corners[3] <= view.getHeight());
        press(250, 520, false);
        // Child 1 of the details layout holds the pressed item's text.
        assertTrue(((TextView) details().getChildAt(1)).getText().toString().contains("name: Vending machine"));

        press(150, 150, false);
        // The user's details show times without zero padding, as the strings below expect.
        assertEquals(2, details().getChildCount());
        String text = ((TextView) details().getChildAt(1)).getText().toString();
        assertTrue(text, text.contains("Name: alice"));
        assertTrue(text, text.contains("Categories: Staff"));
        assertTrue(text, text.contains("Details: Office hours: 9 to 5"));
        assertTrue(text, text.contains("Website: example.com/alice"));
        assertTrue(text, text.contains("Start time: 2015/3/14 12:30:45"));
        assertTrue(text, text.contains("End time: 2015/3/14 18:0:0"));

        press(300, 550, false);
        // A press on an empty spot clears the details panel.
        assertEquals(0, details().getChildCount());
    }

    @Test
    public void longPressNavigatesAroundWallsOrFindsNoPath() throws Exception {
        ShadowLegacyCanvas canvas = openMap();
        assertTrue(TestHost.waitFor(() -> texts(canvas).contains("bob")));

        // bob is at 450:150; the wall at x=300 opens only between y=40 and y=100
        press(150, 250, true);
        // A long press opens the details panel with a navigate button; clicking it draws the route
        // and shows the clear button.
        detailsButton(app.getString(R.string.map_ibtn_navigate)).performClick();
        View clear = map.findViewById(R.id.map_btn_clearNavigation);
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertTrue(TestHost.waitFor(() -> canvas.getLinePaintHistoryCount() > 0));
        // Lines are recorded in displayed pixels, so source-map limits are multiplied by s: the
        // route must rise to y 100 or less to pass the doorway and end within 20 source pixels of
        // the pressed point.
        float s = scale();
        float minY = Float.MAX_VALUE, lastX = 0, lastY = 0;
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            minY = Math.min(minY, canvas.getDrawnLine(i).startY);
            lastX = canvas.getDrawnLine(i).stopX;
            lastY = canvas.getDrawnLine(i).stopY;
        }
        assertTrue("route passes the doorway", minY <= 100 * s);
        assertEquals(150 * s, lastX, 20 * s);
        assertEquals(250 * s, lastY, 20 * s);

        // a point in the map's last column, beside the right wall
        press(593, 150, true);
        detailsButton(app.getString(R.string.map_ibtn_navigate)).performClick();
        // Reset after the click so the last recorded line belongs to a redraw of the new route,
        // not the earlier one.
        canvas.resetCanvasHistory();
        assertTrue(TestHost.waitFor(() -> canvas.getLinePaintHistoryCount() > 0));
        assertEquals(593 * s, canvas.getDrawnLine(canvas.getLinePaintHistoryCount() - 1).stopX, 20 * s);
        assertEquals(150 * s, canvas.getDrawnLine(canvas.getLinePaintHistoryCount() - 1).stopY, 20 * s);

        // the closed room in the south-east corner can't be reached
        press(510, 510, true);
        detailsButton(app.getString(R.string.map_ibtn_navigate)).performClick();
        // A failed search shows only this toast.
        assertTrue(TestHost.waitFor(() -> "No path found!".equals(ShadowToast.getTextOfLatestToast())));

        clear.performClick();
        assertEquals(View.GONE, clear.getVisibility());
        canvas.resetCanvasHistory();
        assertTrue(TestHost.waitFor(() -> texts(canvas).contains("bob")));
        // Waiting for the name to be drawn again proves a full redraw happened after clearing, and
        // it must contain no lines.
        assertEquals("no route after clearing", 0, canvas.getLinePaintHistoryCount());

        press(200, 200, true);
        detailsButton(app.getString(R.string.map_ibtn_newPOI)).performClick();
        // The new POI button only shows a toast and closes the details panel.
        assertEquals("This feature is coming soon!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, details().getChildCount());
    }

    private Dialog openFilter(boolean people) throws Exception {
        // The button handlers are public and called directly with a null view instead of through a
        // click.
        if (people) map.peopleButton(null);
        else map.poisButton(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int loading = people ? R.id.dlg_peopleFilter_rl_loading : R.id.dlg_poiFilter_rl_loading;
        // The loading overlay goes away once the dialog's list has arrived from the server, which
        // the tests take as the ready signal.
        assertTrue(TestHost.waitFor(() -> dialog.findViewById(loading).getVisibility() == View.GONE));
        return dialog;
    }

    private List<String> listed(ListView list) {
        List<String> res = new ArrayList<>();
        // Reads through the list's adapter, so only rows the current filter keeps are counted.
        for (int i = 0; i < list.getCount(); i++) res.add((String) list.getItemAtPosition(i));
        return res;
    }

    private List<String> labels(String key) {
        List<String> res = new ArrayList<>();
        // getMapItems is keyed by item kind; a key with no entry would make this loop throw
        // NullPointerException.
        for (MapItem item : service.get().getMapItems().get(key)) res.add(item.getLabel());
        return res;
    }

    @Test
    public void peopleFilterChoosesWhoIsShown() throws Exception {
        HashMap<String, String> pois = new HashMap<>();
        pois.put("name", "Cafe");
        service.get().setFetchPOIArgs(pois);
        ShadowLegacyCanvas canvas = openMap();
        Dialog dialog = openFilter(true);
        ListView people = dialog.findViewById(R.id.dlg_peopleFilter_lv_people);
        TextView count = dialog.findViewById(R.id.dlg_peopleFilter_tv_count);
        // The signed-in user is not offered, only the others, in this order.
        assertEquals(List.of("alice", "carol", "erin"), listed(people));

        EditText name = dialog.findViewById(R.id.dlg_peopleFilter_et_nameFilter);
        // Name filtering ignores case: upper-case letters still find a lower-case name.
        name.setText("ER");
        assertEquals(List.of("erin"), listed(people));
        name.setText("");
        dialog.findViewById(R.id.dlg_peopleFilter_btn_selectAll).performClick();
        // Select all counts all three listed people once the name filter is cleared.
        assertEquals("People selected: 3", count.getText().toString());
        dialog.findViewById(R.id.dlg_peopleFilter_btn_selectNone).performClick();
        assertEquals("People selected: 0", count.getText().toString());

        ((CheckBox) dialog.findViewById(R.id.dlg_peopleFilter_chkbx_friends)).setChecked(true);
        // Friends only narrows the list to two; Select all then picks both, and unticking labels
        // turns people's names off on the map.
        assertEquals(List.of("alice", "carol"), listed(people));
        dialog.findViewById(R.id.dlg_peopleFilter_btn_selectAll).performClick();
        ((CheckBox) dialog.findViewById(R.id.dlg_peopleFilter_chkbx_labels)).setChecked(false);
        dialog.findViewById(R.id.dlg_peopleFilter_btn_done).performClick();

        // The signed-in user's own item comes first, then the chosen people.
        assertTrue(TestHost.waitFor(() -> labels("users").equals(List.of("bob", "alice", "carol"))));
        canvas.resetCanvasHistory();
        // POIs are drawn after people, and keep their labels
        assertTrue(TestHost.waitFor(() -> texts(canvas).contains("Cafe")));
        // With people's labels off, the only text drawn is the POI's.
        assertEquals("people's labels are off", Set.of("Cafe"), new HashSet<>(texts(canvas)));

        // reopening restores the last choice; Cancel changes nothing
        dialog = openFilter(true);
        assertTrue(((CheckBox) dialog.findViewById(R.id.dlg_peopleFilter_chkbx_friends)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.dlg_peopleFilter_chkbx_labels)).isChecked());
        assertEquals("People selected: 2", ((TextView) dialog.findViewById(R.id.dlg_peopleFilter_tv_count)).getText().toString());
        dialog.findViewById(R.id.dlg_peopleFilter_btn_selectNone).performClick();
        dialog.findViewById(R.id.dlg_peopleFilter_btn_cancel).performClick();
        // Cancel leaves the query that Done last built: friends only, without labels.
        assertEquals("users=friends&anon=false&labels=false", ReflectionHelpers.getField(map, "userArgs"));
    }

    @Test
    public void poiFilterShowsExactlyTheChosenPOIs() throws Exception {
        ShadowLegacyCanvas canvas = openMap();
        Dialog dialog = openFilter(false);
        ListView pois = dialog.findViewById(R.id.dlg_poiFilter_lv_pois);
        // The POI list is sorted by name.
        assertEquals(List.of("Cafe", "Help desk", "Printer", "Vending machine"), listed(pois));

        Spinner type = dialog.findViewById(R.id.dlg_poiFilter_sp_type);
        Spinner category = dialog.findViewById(R.id.dlg_poiFilter_sp_cat);
        // Position 2 is the third spinner entry, which the next assertion shows is the type
        // keeping two POIs.
        type.setSelection(2);
        TestHost.waitFor(() -> true);
        assertEquals("Service", type.getSelectedItem());
        assertEquals(List.of("Help desk", "Printer"), listed(pois));
        // The category filter narrows within the chosen type; this one keeps the same two.
        category.setSelection(2);
        TestHost.waitFor(() -> true);
        assertEquals("Office", category.getSelectedItem());
        assertEquals(List.of("Help desk", "Printer"), listed(pois));
        dialog.findViewById(R.id.dlg_poiFilter_btn_clearFilters).performClick();
        TestHost.waitFor(() -> true);
        ((EditText) dialog.findViewById(R.id.dlg_poiFilter_et_nameFilter)).setText("p");
        // After clearing the filters, the name filter alone keeps one POI.
        assertEquals(List.of("Printer"), listed(pois));
        ((EditText) dialog.findViewById(R.id.dlg_poiFilter_et_nameFilter)).setText("");

        // A click selects row 0; a long click must return true, consuming it, and opens an alert
        // titled with that POI's details.
        pois.performItemClick(null, 0, 0);
        assertTrue(pois.getOnItemLongClickListener().onItemLongClick(pois, null, 0, 0));
        assertEquals("Details for Cafe", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Row 2 is added, making two selected; Done sends them as the POI filter.
        pois.performItemClick(null, 2, 2);
        assertEquals("POIs selected: 2", ((TextView) dialog.findViewById(R.id.dlg_poiFilter_tv_count)).getText().toString());
        dialog.findViewById(R.id.dlg_poiFilter_btn_done).performClick();

        // Only the chosen POIs are fetched, in list order, and only they are drawn.
        assertTrue(TestHost.waitFor(() -> labels("pois").equals(List.of("Cafe", "Printer"))));
        canvas.resetCanvasHistory();
        assertTrue(TestHost.waitFor(() -> texts(canvas).containsAll(List.of("Cafe", "Printer"))));
        assertFalse(texts(canvas).contains("Help desk"));
    }

    @Test
    public void menuOpensScreensAndLogOutSignsOut() throws Exception {
        // Developer mode adds the developer settings and debug entries, giving the nine items
        // checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_key_misc_developerMode), true).commit();
        openMap();
        Menu menu = new RoboMenu(map);
        assertTrue(map.onCreateOptionsMenu(menu));
        int[] ids = {R.id.action_map, R.id.action_settings_accnt, R.id.action_settings_map, R.id.action_logout,
                R.id.action_settings_dev, R.id.action_debug_wifi, R.id.action_debug_sensors,
                R.id.action_debug_motion, R.id.action_debug_map};
        Class<?>[] screens = {Map.class, SettingsAccnt.class, SettingsMap.class, null, SettingsDev.class,
                com.example.wifimapping.debug.WiFiDebugger.class, com.example.wifimapping.debug.SensorDebugger.class,
                com.example.wifimapping.debug.MotionDebugger.class, com.example.wifimapping.debug.MapDebugger.class};
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            // Logout has no screen to start; it is tried last, below, because it finishes the
            // activity.
            if (screens[i] == null) continue;
            map.onOptionsItemSelected(menu.findItem(ids[i]));
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // intent from this item.
            Intent started = shadowOf(map).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        map.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        // Logout finishes the activity and confirms with a toast.
        assertTrue(TestHost.waitFor(map::isFinishing));
        assertEquals("Successfully signed out of your account", ShadowToast.getTextOfLatestToast());
    }
}
