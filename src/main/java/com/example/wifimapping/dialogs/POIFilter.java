/*
 * Dialog that lets the user pick points of interest from every item returned by DB, narrowing the
 * visible list by a name prefix, a type spinner and a category spinner, and on Done encoding the
 * picks as a map of "name", "category", "type" and "labels" strings read through getPOIArgs. The
 * constructor wires the listeners, then starts a background thread that loads and sorts all items
 * and posts back to the main thread to build the type-to-categories map, fill both spinners,
 * reapply any previous arguments and hide the loading overlay. selectedPOIs holds the chosen
 * labels across filter changes, while updatePOIList rebuilds the visible poiList from poiListAll
 * and re-checks rows from that selection. getPOIArgs stays null unless Done has been pressed.
 */
package com.example.wifimapping.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifimapping.R;
import com.example.wifimapping.utils.DB;
import com.example.wifimapping.utils.MapItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class POIFilter extends Dialog {

    /**
     * Used for resource strings, system services, the details dialog and toasts.
     */
    private Context context;
    /**
     * Null until doneButton builds it; holds "name", "category" and "type" strings plus "labels"
     * as "true" or "false".
     */
    private HashMap<String,String> poiArgs = null;
    /**
     * Bound to the main looper so the loader thread can post its UI work back to the thread that
     * owns the views.
     */
    private Handler mainHandler = null;

    private ListView lvPOIs;
    private TextView tvSelectionCount;
    /**
     * Labels the user has checked; it outlives filtering, so it can hold labels that are not in
     * the currently visible list.
     */
    private ArrayList<String> selectedPOIs;

    private EditText etNameFilter;
    private ImageButton btnClearFilters;
    private Spinner spType;
    private Spinner spCat;
    /**
     * Backing list of lvPOIsAdapter; updatePOIList clears and refills it in place so the adapter
     * keeps seeing the same list.
     */
    ArrayList<String> poiList;
    /**
     * Every loaded item, sorted by label ignoring case; replaced by the loader thread and read by
     * every filter and by doneButton.
     */
    ArrayList<MapItem> poiListAll;
    private ArrayAdapter<String> lvPOIsAdapter;
    private ArrayAdapter<String> spTypeAdapter;
    private ArrayAdapter<String> spCatAdapter;
    /**
     * Maps each non-empty type to its distinct categories sorted ignoring case; null until the
     * posted load step builds it.
     */
    private HashMap<String,ArrayList<String>> categories;
    // A category restored from oldPOIArgs, kept through the type listener's next rebuild
    private String restoredCategory;


    public POIFilter(Context inContext, final HashMap<String,String> oldPOIArgs) {
        super(inContext);
        // Inflate the desired layout and set the dialog view to it
        context = inContext;
        setTitle(R.string.dlg_poiFilter_title);
        setContentView(getLayoutInflater().inflate(R.layout.dialog_poi_filter, null));

        mainHandler = new Handler(context.getMainLooper());

        // Save references to important views
        lvPOIs = (ListView) findViewById(R.id.dlg_poiFilter_lv_pois);
        tvSelectionCount = (TextView) findViewById(R.id.dlg_poiFilter_tv_count);
        selectedPOIs = new ArrayList<String>();
        etNameFilter = (EditText) findViewById(R.id.dlg_poiFilter_et_nameFilter);
        btnClearFilters = (ImageButton) findViewById(R.id.dlg_poiFilter_btn_clearFilters);
        spType = (Spinner) findViewById(R.id.dlg_poiFilter_sp_type);
        spCat = (Spinner) findViewById(R.id.dlg_poiFilter_sp_cat);

        // Add a cancel button to close the dialog
        Button btnCancel = (Button) findViewById(R.id.dlg_poiFilter_btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { cancelButton(); }
        });

        // Add a done button and save the filters if applicable
        Button btnDone = (Button) findViewById(R.id.dlg_poiFilter_btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { doneButton(); }
        });

        // Add select all and select none buttons to aid in finding POIs
        Button btnSelectAll = (Button) findViewById(R.id.dlg_poiFilter_btn_selectAll);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { selectAllButton(); }
        });
        Button btnSelectNone = (Button) findViewById(R.id.dlg_poiFilter_btn_selectNone);
        btnSelectNone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { selectNoneButton(); }
        });

        // Add a button to clear all filters and show all POIs
        btnClearFilters.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { clearFiltersButton(); }
        });
        // Hidden at start because no filter is active yet; the filter listeners show it once any
        // filter is set.
        btnClearFilters.setVisibility(View.INVISIBLE);
        btnClearFilters.setAdjustViewBounds(true);
        btnClearFilters.setMaxHeight(60);

        // Handle the action when an item in the list is clicked
        lvPOIs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                // Positions are relative to the currently visible, filtered rows.
                final SparseBooleanArray checked = lvPOIs.getCheckedItemPositions();

                // Iterate through the lv and check which items are selected
                for (int i = 0; i < lvPOIsAdapter.getCount(); i++) {
                    String poi = (String) lvPOIs.getItemAtPosition(i);

                    if (checked.get(i) && !selectedPOIs.contains(poi)) {
                        selectedPOIs.add(poi);
                    } else if (!checked.get(i) && selectedPOIs.contains(poi)) {
                        selectedPOIs.remove(selectedPOIs.indexOf(poi));
                    }
                }
                // Update the counter
                tvSelectionCount.setText(context.getString(R.string.dlg_poiFilter_tv_count_prefix) + " " + selectedPOIs.size());
            }
        });

        // Show a dialog with POI data when an item is long clicked
        lvPOIs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) lvPOIs.getItemAtPosition(position);

                // Items are matched by label, so when labels repeat the first item in sorted order
                // supplies the details.
                MapItem selected = null;
                for(MapItem item : poiListAll) {
                    if(item.getLabel().equals(name)) {
                        selected = item;
                        break;
                    }
                }
                if(selected != null) {
                    // The friendly string is rendered as HTML, and LinkMovementMethod makes any
                    // links in it clickable.
                    String details = selected.toFriendlyString();
                    TextView tvDetails = new TextView(context);
                    tvDetails.setText(Html.fromHtml(details));
                    tvDetails.setMovementMethod(LinkMovementMethod.getInstance());
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Details for " + name);
                    alert.setView(tvDetails);
                    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    });
                    alert.setIcon(android.R.drawable.ic_dialog_info);
                    alert.show();
                }
                // Returning true consumes the long press so it does not also act as a normal click
                // that would toggle the row.
                return true;
            }
        });

        // Update the POI list as filters are adjusted
        etNameFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is refiltered on every keystroke, not only when editing finishes.
                updatePOIList();
                if(s.length() > 0 || spCat.getSelectedItemPosition() > 0 || spType.getSelectedItemPosition() > 0) {
                    btnClearFilters.setVisibility(View.VISIBLE);
                }
                else {
                    btnClearFilters.setVisibility(View.INVISIBLE);
                }
                // Hiding the keyboard when the text becomes empty also covers clearFiltersButton,
                // which empties the field.
                if(s.length() == 0) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etNameFilter.getWindowToken(), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Update the category list if the type is changed
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> newCategories = new ArrayList<String>();

                // Position 0 is the "all types" entry, so the category choices become the union of
                // every type's categories without duplicates, in the map's iteration order; any
                // other position uses that type's own sorted list.
                if(position == 0) {
                    for(ArrayList<String> cats : categories.values()) {
                        for(String cat : cats) {
                            if(!newCategories.contains(cat)) {
                                newCategories.add(cat);
                            }
                        }
                    }
                }
                else {
                    newCategories.addAll(categories.get(spTypeAdapter.getItem(position)));
                }

                // The clear button is shown whenever any one of the three filters is active.
                if(position == 0 && spCat.getSelectedItemPosition() == 0 && etNameFilter.getText().length() == 0) {
                    btnClearFilters.setVisibility(View.INVISIBLE);
                }
                else {
                    btnClearFilters.setVisibility(View.VISIBLE);
                }

                // Rebuilding the category list drops the previous category choice, and the
                // selection is reset to the "all" entry (or to a category just restored).
                spCatAdapter.clear();
                spCatAdapter.add(context.getString(R.string.dlg_poiFilter_sp_cat_allItem));
                spCatAdapter.addAll(newCategories);
                spCatAdapter.notifyDataSetChanged();
                // getPosition gives -1 when restoredCategory is null or not in the rebuilt list,
                // and Math.max turns that into 0, the "all" entry; for example a restored category
                // found at index 3 selects index 3.
                spCat.setSelection(Math.max(0, spCatAdapter.getPosition(restoredCategory)));
                // Cleared after one use so later type changes reset the category to the "all"
                // entry.
                restoredCategory = null;

                // Update the POIs list
                updatePOIList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Update the POI list when the category is changed
        spCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePOIList();
                // Same visibility rule as the other filters: hidden only when category, type and
                // name filter are all unset.
                if(position == 0 && spType.getSelectedItemPosition() == 0 && etNameFilter.getText().length() == 0) {
                    btnClearFilters.setVisibility(View.INVISIBLE);
                }
                else {
                    btnClearFilters.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Initialize the poi and filter lists
        poiList = new ArrayList<String>();
        poiListAll = new ArrayList<MapItem>();

        // Initialize the POI listview
        lvPOIsAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_list_item_activated_1, poiList);
        // Multiple choice lets the ListView track a checked state for each row.
        lvPOIs.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvPOIs.setAdapter(lvPOIsAdapter);

        // Initialize the filter spinners
        spTypeAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_list_item_activated_1, new ArrayList<String>());
        spType.setAdapter(spTypeAdapter);
        spType.setSelection(0);
        spCatAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_list_item_activated_1, new ArrayList<String>());
        spCat.setAdapter(spCatAdapter);
        spCat.setSelection(0);

        // Block touches on the loading overlay while data loads
        RelativeLayout rlLoading = (RelativeLayout) findViewById(R.id.dlg_poiFilter_rl_loading);
        // Returning true consumes every touch on the overlay, so the controls beneath cannot be
        // used before the data arrives.
        rlLoading.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Asynchronously load data from the database
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Get all POIs and sort by name
                poiListAll = DB.getPOIsAll();
                Collections.sort(poiListAll, new Comparator<MapItem>() {
                    @Override
                    public int compare(MapItem lhs, MapItem rhs) {
                        return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
                    }
                });

                // Update the UI
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Initialize the list of categories per type
                        categories = new HashMap<String,ArrayList<String>>();
                        for(MapItem item : poiListAll) {
                            String type = item.getType();
                            ArrayList<String> cats = item.getCategory();
                            // An item with no categories is listed under the "(Uncategorized)"
                            // entry, which updatePOIList treats specially.
                            if(cats.size() == 0) {
                                cats.add("(Uncategorized)");
                            }
                            // Items with an empty type add no type entry and none of their
                            // categories to the map.
                            if (type.length() > 0) {
                                if (!categories.containsKey(type))
                                    categories.put(type, new ArrayList<String>());
                                for (String cat : cats) {
                                    if (!categories.get(type).contains(cat)) {
                                        categories.get(type).add(cat);
                                    }
                                }
                            }
                        }

                        // Sort the categories alphabetically
                        for(String type : categories.keySet()) {
                            Collections.sort(categories.get(type), new Comparator<String>() {
                                @Override
                                public int compare(String lhs, String rhs) {
                                    return lhs.compareToIgnoreCase(rhs);
                                }
                            });

                        }

                        // Populate the POI type spinner
                        spTypeAdapter.clear();
                        spTypeAdapter.add(context.getString(R.string.dlg_poiFilter_sp_type_allItem));
                        // Types come from the map's keys, so each type appears once however many
                        // items share it.
                        spTypeAdapter.addAll(categories.keySet());
                        spTypeAdapter.sort(new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                return lhs.compareToIgnoreCase(rhs);
                            }
                        });
                        spTypeAdapter.notifyDataSetChanged();
                        // Selection is reset after the refill; the type listener then rebuilds the
                        // category list for the "all" entry.
                        spType.setSelection(0);

                        // Populate the category spinner, starting with an item to select all
                        spCatAdapter.clear();
                        spCatAdapter.add(context.getString(R.string.dlg_poiFilter_sp_cat_allItem));
                        ArrayList<String> allCategories = new ArrayList<String>();
                        for(ArrayList<String> cats : categories.values()) {
                            for(String cat : cats) {
                                if(!allCategories.contains(cat)) {
                                    allCategories.add(cat);
                                }
                            }
                        }
                        spCatAdapter.addAll(allCategories);
                        spCatAdapter.notifyDataSetChanged();
                        spCat.setSelection(0);

                        // Update the POIs list
                        updatePOIList();

                        // Previous arguments are reapplied after the lists are filled, since
                        // spinner positions and row checks only make sense once the data exists.
                        if(oldPOIArgs != null) {
                            String name = oldPOIArgs.get("name");
                            String category = oldPOIArgs.get("category");
                            String type = oldPOIArgs.get("type");
                            // parseBoolean yields true only for "true" ignoring case; any other
                            // value, including null, gives false.
                            boolean labels = Boolean.parseBoolean(oldPOIArgs.get("labels"));

                            // A saved type or category means the selection was every item matching
                            // those filters, so the filters are restored and all matching rows
                            // selected; otherwise "name" holds "all" or a colon-separated list of
                            // labels.
                            if(type.length() > 0 || category.length() > 0) {
                                if(type.length() > 0) {
                                    for (int i = 0; i < spTypeAdapter.getCount(); i++) {
                                        if (spTypeAdapter.getItem(i).equals(type)) {
                                            spType.setSelection(i);
                                        }
                                    }
                                }
                                if(category.length() > 0) {
                                    // The type listener rebuilds the category adapter and resets
                                    // its selection when it runs, so the category is also kept
                                    // here for that rebuild to select again.
                                    restoredCategory = category;
                                    for (int i = 0; i < spCatAdapter.getCount(); i++) {
                                        if (spCatAdapter.getItem(i).equals(category)) {
                                            spCat.setSelection(i);
                                        }
                                    }
                                }
                                updatePOIList();

                                // Select all items
                                selectAllButton();
                            }
                            else {
                                // Mark all desired items from oldPOIArgs
                                if(name.equalsIgnoreCase("all")) {
                                    selectAllButton();
                                }
                                else {
                                    // For example "Cafe:Library" splits into two labels, and only
                                    // labels present in the visible list are checked and added to
                                    // the selection.
                                    for(String item : name.split(":")) {
                                        if(poiList.contains(item)) {
                                            lvPOIs.setItemChecked(poiList.indexOf(item), true);
                                            selectedPOIs.add(item);
                                        }
                                    }
                                }
                            }

                            // Restore the labels checkbox
                            ((CheckBox) findViewById(R.id.dlg_poiFilter_chkbx_labels)).setChecked(labels);
                        }

                        // Update the counter
                        tvSelectionCount.setText(context.getString(R.string.dlg_poiFilter_tv_count_prefix) + " " + selectedPOIs.size());

                        // Dismiss the loading bar
                        ((RelativeLayout) findViewById(R.id.dlg_poiFilter_rl_loading)).setVisibility(View.GONE);
                    }
                });
            }
        }).start();

        // Show labels by default
        ((CheckBox) findViewById(R.id.dlg_poiFilter_chkbx_labels)).setChecked(true);

        // Initialize the selection counter
        tvSelectionCount.setText(context.getString(R.string.dlg_poiFilter_tv_count_prefix) + " " + selectedPOIs.size());

        // Show a tutorial on how to use this component
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The tutorial toasts show only while the preference is missing or true, and the flag is
        // set to false right after, so they appear once.
        if(prefs.getBoolean(context.getString(R.string.settings_key_tutorial_poi_filter), true)) {
            showToast(context.getString(R.string.tutorial_poi_filter_1), true);
            showToast(context.getString(R.string.tutorial_poi_filter_2), true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(context.getString(R.string.settings_key_tutorial_poi_filter), false);
            // commit writes the preference synchronously before the constructor returns.
            editor.commit();
        }

    }

    /**
     * Rebuilds the visible list from poiListAll, keeping an item only if it passes every active
     * filter; position 0 in either spinner means that filter is off, and the name filter is a
     * case-insensitive prefix, so "caf" matches "Cafe Central" but not "The Cafe".
     */
    private void updatePOIList() {
        poiList.clear();

        String filterName = etNameFilter.getText().toString().toLowerCase();

        for(MapItem item : poiListAll) {
            boolean include = true;

            // Match POI type
            if(spType.getSelectedItemPosition() > 0) {
                include = include && item.getType().equals(spType.getSelectedItem());
            }

            // Match POI category
            if(spCat.getSelectedItemPosition() > 0) {
                // The "(Uncategorized)" entry matches items whose category list is empty instead
                // of items listing that text.
                if(spCat.getSelectedItem().equals("(Uncategorized)")) {
                    include = include && item.getCategory().size() == 0;
                }
                else {
                    include = include && item.getCategory().contains(spCat.getSelectedItem());
                }
            }

            // Match name
            if(filterName.length() > 0) {
                include = include && item.getLabel().toLowerCase().startsWith(filterName);
            }

            if(include) {
                poiList.add(item.getLabel());
            }
        }

        // Restore checkmarks
        for(int i = 0; i < poiList.size(); i++) {
            final String poi = poiList.get(i);
            lvPOIs.setItemChecked(i, selectedPOIs.contains(poi));
        }

        lvPOIsAdapter.notifyDataSetChanged();
    }

    /**
     * Encodes the selection in the most compact form it can find, a type, a category, a category
     * plus type, "all", or a list of names, and then closes the dialog.
     */
    private void doneButton() {
        String labels = "" + ((CheckBox) findViewById(R.id.dlg_poiFilter_chkbx_labels)).isChecked();

        // Build the filter arguments returned by getPOIArgs()
        poiArgs = new HashMap<String, String>();
        // Every key starts empty, so an empty selection saves an empty name with no type or
        // category.
        poiArgs.put("name", "");
        poiArgs.put("category", "");
        poiArgs.put("type", "");
        poiArgs.put("labels", labels);
        if(selectedPOIs.size() > 0) {
            // "all" is provisional: it is kept only if no type or category matches and the
            // selection size equals the number of loaded items.
            poiArgs.put("name", "all");

            //  See if a type filter can be applied
            for(String type : categories.keySet()) {
                ArrayList<String> typePOIs = new ArrayList<String>();
                for(MapItem item : poiListAll) {
                    if(item.getType().equals(type)) {
                        typePOIs.add(item.getLabel());
                    }
                }
                // Checking containment both ways compares the two lists as sets of labels,
                // ignoring order and repeats; for example a selection of B and A matches a type
                // holding A and B.
                if(selectedPOIs.containsAll(typePOIs) && typePOIs.containsAll(selectedPOIs)) {
                    poiArgs.put("type", type);
                    break;
                }
                else {
                    // See if a category filter can be applied next
                    for(ArrayList<String> cats : categories.values()) {
                        for(String cat : cats) {
                            ArrayList<String> catPOIs = new ArrayList<String>();
                            for(MapItem item : poiListAll) {
                                if(item.getCategory().contains(cat)) {
                                    catPOIs.add(item.getLabel());
                                }
                            }
                            if(selectedPOIs.containsAll(catPOIs) && catPOIs.containsAll(selectedPOIs)) {
                                poiArgs.put("category", cat);
                                // This break leaves only the innermost loop over one type's
                                // categories.
                                break;
                            }

                            else {
                                // Check for combined category + type filter
                                ArrayList<String> catTypePOIs = new ArrayList<String>();
                                for(MapItem item : poiListAll) {
                                    if(item.getCategory().contains(cat) && item.getType().equals(type)) {
                                        catTypePOIs.add(item.getLabel());
                                    }
                                }
                                if(selectedPOIs.containsAll(catTypePOIs) && catTypePOIs.containsAll(selectedPOIs)) {
                                    poiArgs.put("category", cat);
                                    poiArgs.put("type", type);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Otherwise default to saving each selected name individually
            if(poiArgs.get("category").length() == 0 && poiArgs.get("type").length() == 0 &&
                    selectedPOIs.size() != poiListAll.size()) {

                String names = "";
                for (String name : selectedPOIs) {
                    names += name + ":";
                }
                // Removes the trailing colon, so Cafe and Library give "Cafe:Library"; the
                // selection is non-empty here, so the string is never empty.
                names = names.substring(0, names.length() - 1);
                poiArgs.put("name", names);
            }

        }

        // Close this dialog
        POIFilter.this.dismiss();
    }

    /**
     * poiArgs is not touched, so getPOIArgs keeps whatever it held before.
     */
    private void cancelButton() {
        // Close this dialog leaving the filter arguments unchanged
        POIFilter.this.dismiss();
    }

    /**
     * Each reset fires its own listener, which refilters the list and updates the clear button;
     * the type reset also rebuilds the category list.
     */
    private void clearFiltersButton() {
        etNameFilter.setText("");
        spCat.setSelection(0);
        spType.setSelection(0);
    }

    /**
     * Only rows passing the current filters are selected; labels already selected but hidden stay
     * selected.
     */
    private void selectAllButton() {
        // Check every listed item and add it to the selection
        for (String poi : poiList) {
            lvPOIs.setItemChecked(poiList.indexOf(poi), true);
            if(!selectedPOIs.contains(poi)) {
                selectedPOIs.add(poi);
            }
        }
        // Update the counter
        tvSelectionCount.setText(context.getString(R.string.dlg_poiFilter_tv_count_prefix) + " " + selectedPOIs.size());
    }

    /**
     * Unlike select all, this empties the whole selection, including labels hidden by the current
     * filters.
     */
    private void selectNoneButton() {
        // Clear the selection and uncheck every item
        selectedPOIs.clear();
        for (int i = 0; i < lvPOIsAdapter.getCount(); i++) {
            lvPOIs.setItemChecked(i, false);
        }
        // Update the counter
        tvSelectionCount.setText(context.getString(R.string.dlg_poiFilter_tv_count_prefix) + " " + selectedPOIs.size());
    }

    /**
     * Null until Done is pressed; the caller reads it after the dialog closes.
     */
    public HashMap<String,String> getPOIArgs() {
        return poiArgs;
    }

    /**
     * Display a long toast message.
     * @param message		message to display
     * @param center		whether to center the message or not
     */
    private void showToast(String message, boolean center) {
        // LENGTH_LONG is used for every toast from this dialog, centered or not.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        if(center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    /**
     * Display a standard toast message.
     * @param message		message to display
     */
    private void showToast(String message) {
        showToast(message, false);
    }

}
