/*
 * Exercises the people and POI filter dialogs against the test server. Each dialog loads its
 * choices, the test ticks rows and presses done, and the arguments the dialog returns are checked,
 * as text and by what the database then selects with them. Each dialog is then reopened with those
 * arguments to check that ticks, check boxes, the spinner and the count are restored. The helpers
 * wait for the loading overlay to vanish, since rows can be ticked only after the server's list
 * has arrived.
 */
package com.example.wifimapping.dialogs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.wifimapping.R;
import com.example.wifimapping.TestHost;
import com.example.wifimapping.utils.DB;
import com.example.wifimapping.utils.MapItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The filters' argument strings, and how a dialog restores them, signed in as bob. */
@RunWith(RobolectricTestRunner.class)
public class FilterDialogsTest {
    /**
     * A fresh host activity is made for each test, for the dialogs to show in.
     */
    private Activity activity;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void setUp() {
        // DB keeps the signed-in user in static state, so it is set before any dialog opens.
        DB.setUser("bob", "bob123");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Passing null as oldArgs opens the dialog with nothing restored.
     */
    private PeopleFilter people(String oldArgs) throws Exception {
        PeopleFilter dialog = new PeopleFilter(activity, oldArgs);
        dialog.show();
        // The result of waitFor is asserted, so a list that never loads fails here rather than at
        // a later click.
        assertTrue(TestHost.waitFor(() -> !dialog.findViewById(R.id.dlg_peopleFilter_rl_loading).isShown()));
        return dialog;
    }

    private POIFilter pois(HashMap<String, String> oldArgs) throws Exception {
        POIFilter dialog = new POIFilter(activity, oldArgs);
        dialog.show();
        assertTrue(TestHost.waitFor(() -> !dialog.findViewById(R.id.dlg_poiFilter_rl_loading).isShown()));
        return dialog;
    }

    /** Ticks the rows in the given order, as a finger would. */
    private static void tick(ListView list, String... rows) {
        // Rows are ticked in the order given, each found by its text. Names absent from the list
        // match nothing and are skipped.
        for (String row : rows) {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).equals(row)) list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Runs the filter arguments through DB.getPOILocations and returns the labels of what comes
     * back, in the order received.
     */
    private static List<String> shown(HashMap<String, String> poiArgs) throws Exception {
        List<String> res = new ArrayList<>();
        for (MapItem poi : DB.getPOILocations(poiArgs, false)) res.add(poi.getLabel());
        return res;
    }

    @Test
    public void peopleFilterArgumentsAndRestore() throws Exception {
        PeopleFilter dialog = people(null);
        dialog.findViewById(R.id.dlg_peopleFilter_btn_selectAll).performClick();
        dialog.findViewById(R.id.dlg_peopleFilter_btn_done).performClick();
        // With every person selected the names collapse to users=all; with none, users is left
        // empty. Labels default to true either way.
        assertEquals("users=all&anon=false&labels=true", dialog.getUserArgs());

        dialog = people(null);
        dialog.findViewById(R.id.dlg_peopleFilter_btn_done).performClick();
        assertEquals("users=&anon=false&labels=true", dialog.getUserArgs());

        dialog = people(null);
        tick((ListView) dialog.findViewById(R.id.dlg_peopleFilter_lv_people), "erin", "alice");
        ((CheckBox) dialog.findViewById(R.id.dlg_peopleFilter_chkbx_anon)).setChecked(true);
        dialog.findViewById(R.id.dlg_peopleFilter_btn_done).performClick();
        String args = dialog.getUserArgs();
        // The names are joined with ':' in ticking order, so erin comes before alice.
        assertEquals("users=erin:alice&anon=true&labels=true", args);

        // The arguments are restored with labels=false, so the labels check box must come back
        // unticked.
        dialog = people(args.replace("labels=true", "labels=false"));
        ListView list = dialog.findViewById(R.id.dlg_peopleFilter_lv_people);
        // Rows 0 and 2 hold the two ticked names, and row 1 stays unticked.
        assertTrue(list.isItemChecked(0) && !list.isItemChecked(1) && list.isItemChecked(2));
        assertTrue(((CheckBox) dialog.findViewById(R.id.dlg_peopleFilter_chkbx_anon)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.dlg_peopleFilter_chkbx_labels)).isChecked());
        assertEquals("People selected: 2", ((TextView) dialog.findViewById(R.id.dlg_peopleFilter_tv_count)).getText().toString());
        dialog.findViewById(R.id.dlg_peopleFilter_btn_cancel).performClick();
        // After cancel, getUserArgs is null. This is distinct from a dialog with no one selected,
        // which gives users=.
        assertNull(dialog.getUserArgs());
    }

    @Test
    public void poiFilterArgumentsShowTheChosenPOIsAndRestore() throws Exception {
        // The last choice ticks nothing, and must select no POIs at all.
        String[][] choices = {{"Cafe", "Vending machine"}, {"Help desk"}, {"Cafe", "Printer"},
                {"Cafe", "Help desk", "Printer", "Vending machine"}, {}};
        for (String[] chosen : choices) {
            POIFilter dialog = pois(null);
            tick((ListView) dialog.findViewById(R.id.dlg_poiFilter_lv_pois), chosen);
            dialog.findViewById(R.id.dlg_poiFilter_btn_done).performClick();
            // The results are compared as sets, because the order in which POIs come back need not
            // match the ticking order.
            assertEquals(Set.of(chosen), new HashSet<>(shown(dialog.getPOIArgs())));
            assertEquals("true", dialog.getPOIArgs().get("labels"));
        }

        HashMap<String, String> byType = new HashMap<>();
        byType.put("name", "all");
        byType.put("category", "");
        byType.put("type", "Food");
        byType.put("labels", "false");
        // Restoring by type alone, with name all, narrows the list to the two Food POIs and ticks
        // both.
        POIFilter dialog = pois(byType);
        assertEquals("Food", ((Spinner) dialog.findViewById(R.id.dlg_poiFilter_sp_type)).getSelectedItem());
        ListView list = dialog.findViewById(R.id.dlg_poiFilter_lv_pois);
        assertEquals(2, list.getCount());
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        assertFalse(((CheckBox) dialog.findViewById(R.id.dlg_poiFilter_chkbx_labels)).isChecked());

        HashMap<String, String> byName = new HashMap<>(byType);
        // The names are given here in a different order from the list. Rows 0 and 2 of the four
        // are still the ones ticked on restore.
        byName.put("name", "Printer:Cafe");
        byName.put("type", "");
        list = pois(byName).findViewById(R.id.dlg_poiFilter_lv_pois);
        assertTrue(list.isItemChecked(0) && !list.isItemChecked(1) && list.isItemChecked(2) && !list.isItemChecked(3));
    }
}
