/*
 * A dialog for choosing people from database lists, narrowed by an All/Friends choice and a name
 * prefix, which then builds an argument string of the form "users=...&anon=...&labels=...". The
 * constructor wires the views and starts a background thread that loads and sorts both lists. The
 * thread then posts back to the main thread to fill the list and restore any previous selection
 * from oldUserArgs. selectedPeople holds the chosen names across filter changes, while
 * updatePeopleList rebuilds the shown rows and re-applies their checks. The caller reads
 * getUserArgs after the dialog is dismissed.
 */
package com.example.wifimapping.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifimapping.R;
import com.example.wifimapping.utils.DB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PeopleFilter extends Dialog {

  private Context context;
  private CheckBox cbAll, cbFriends;
  private ListView lvPeople;
  private EditText etNameFilter;
  private ImageButton btnClearFilter;
  private TextView tvSelectionCount;
  /**
   * Set only in doneButton, so it stays null when the dialog is cancelled.
   */
  private String userArgs = null;
  /**
   * Names the user has chosen; it is kept apart from the displayed rows, so it survives filtering
   * and switching between All and Friends.
   */
  private ArrayList<String> selectedPeople;
  private Handler mainHandler = null;

  /**
   * The adapter's backing list; it is changed in place with clear and addAll, so the adapter built
   * on it sees every update.
   */
  ArrayList<String> peopleList;
  ArrayList<String> peopleListAll, peopleListFriends;
  private ArrayAdapter<String> lvPeopleAdapter;

  public PeopleFilter(Context inContext, final String oldUserArgs) {
    super(inContext);
    context = inContext;
    setTitle(R.string.dlg_peopleFilter_title);
    setContentView(getLayoutInflater().inflate(R.layout.dialog_people_filter, null));

    // Bound to the main looper so the loader thread can hand its UI work back to the main thread.
    mainHandler = new Handler(context.getMainLooper());
    
    // create top level references
    cbAll = (CheckBox) findViewById(R.id.dlg_peopleFilter_chkbx_all);
    cbFriends = (CheckBox) findViewById(R.id.dlg_peopleFilter_chkbx_friends);
    lvPeople = (ListView) findViewById(R.id.dlg_peopleFilter_lv_people);
    tvSelectionCount = (TextView) findViewById(R.id.dlg_peopleFilter_tv_count);    
    selectedPeople = new ArrayList<String>();    
    etNameFilter = (EditText) findViewById(R.id.dlg_peopleFilter_et_nameFilter);
    btnClearFilter = (ImageButton) findViewById(R.id.dlg_peopleFilter_btn_clearNameFilter);
    
    final Button btnCancel = (Button) findViewById(R.id.dlg_peopleFilter_btn_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        cancelButton();
      }
    });

    final Button btnDone = (Button) findViewById(R.id.dlg_peopleFilter_btn_done);
    btnDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        doneButton();
      }
    });

    final Button btnSelectAll = (Button) findViewById(R.id.dlg_peopleFilter_btn_selectAll);
    btnSelectAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        selectAllButton();
      }
    });

    final Button btnSelectNone = (Button) findViewById(R.id.dlg_peopleFilter_btn_selectNone);
    btnSelectNone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        selectNoneButton();
      }
    });
    
    btnClearFilter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearFilterButton();
      }
    });
    
    // The clear button stays hidden until the name filter has text.
    btnClearFilter.setVisibility(View.INVISIBLE);
    btnClearFilter.setAdjustViewBounds(true);
    btnClearFilter.setMaxHeight(60);

    // With the Friends handler, this makes the two boxes act like a radio pair where one is always
    // checked. Checking All unchecks Friends, and unchecking All while Friends is off checks All
    // again; each setChecked here fires the other listener first.
    cbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean checked) {
        if (checked && cbFriends.isChecked()) {
          cbFriends.setChecked(false);
        } else if (!checked && !cbFriends.isChecked()) {
          cbAll.setChecked(true);
        }
        updatePeopleList();
      }
    });
    
    cbFriends.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean checked) {
        // list will always contain something, either friends list
        // or all list. so reflect chkbx group changes
        if (checked && cbAll.isChecked()) {
          cbAll.setChecked(false);
        } else if (!cbAll.isChecked()) {
          cbAll.setChecked(true);
        }
        updatePeopleList();        
      }
    });

    /*
    this is the touch sensitive list view selection
     */
    lvPeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Walks every visible row, adding newly checked names and removing unchecked ones.
        // Filtered-out names are never touched: with filter "an" showing Ann and Andy and Bob
        // already selected, unchecking Ann removes only Ann.
        SparseBooleanArray checked = lvPeople.getCheckedItemPositions();
        for (int i = 0; i < lvPeopleAdapter.getCount(); i++) {
          String person = (String) lvPeople.getItemAtPosition(i);
          if (checked.get(i) && !selectedPeople.contains(person)) {
            selectedPeople.add(person);
          } else if (!checked.get(i) && selectedPeople.contains(person)) {
            selectedPeople.remove(selectedPeople.indexOf(person));
          }
        }
        tvSelectionCount.setText(context.getString(R.string.dlg_peopleFilter_tv_count_prefix)
            + " " + selectedPeople.size());
      }
    });
    
    etNameFilter.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Rebuilds the list on each keystroke; once the text is empty, the clear button is hidden
        // and the keyboard is closed.
        updatePeopleList();
        if (s.length() > 0) {
          btnClearFilter.setVisibility(View.VISIBLE);
        } else {
          btnClearFilter.setVisibility(View.INVISIBLE);
          InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(etNameFilter.getWindowToken(), 0);
        }
      }
      
      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { /* purposely blank */ }
      
      @Override
      public void afterTextChanged(Editable arg0) { /* purposely blank */ }
    });
    
    RelativeLayout rlLoading = (RelativeLayout) findViewById(R.id.dlg_peopleFilter_rl_loading);
    rlLoading.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        // The loading overlay swallows touches until loading completes.
        return true; // capture all events in area but do nothing with them
        // eliminates buttons clicks behind this layout, visible during loading
      }
    });

    // The lists start empty so the adapter and updatePeopleList can run before the database
    // results arrive.
    peopleList = new ArrayList<String>(); // currently displayed people list
    peopleListAll = new ArrayList<String>(); // full list from database
    peopleListFriends = new ArrayList<String>(); // friends list from database
    
    // run in background thread to prevent main thread locking
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The database read runs on this worker thread; the map is read under the keys "all" and
        // "friends".
        HashMap<String, ArrayList<String>> people = DB.getPeopleLists();
        peopleListAll = people.get("all");
        peopleListFriends = people.get("friends");
        
        // sort these lists regardless
        Collections.sort(peopleListAll, new Comparator<String>() {
          @Override
          public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
          }          
        });
        Collections.sort(peopleListFriends, new Comparator<String>() {
          @Override
          public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
          }          
        });
        
        // View changes must happen on the main thread, so the refresh and restore are posted
        // there.
        mainHandler.post(new Runnable() {
          public void run() {
            updatePeopleList();

            // oldUserArgs uses doneButton's format, with fields in a fixed order. For example,
            // "users=Ann:Bob&anon=false&labels=true" gives users "Ann:Bob", anon false and labels
            // true.
            if (oldUserArgs != null) { // restore the previous selection
              String users = oldUserArgs.split("&")[0];
              users = users.substring(users.indexOf("=") + 1);
              String anonStr = oldUserArgs.split("&")[1];
              boolean anon = Boolean.parseBoolean(anonStr.substring(anonStr.indexOf("=") + 1));
              String labelsStr = oldUserArgs.split("&")[2];
              boolean labels = Boolean.parseBoolean(labelsStr.substring(labelsStr.indexOf("=") + 1));
              
              // "all" and "friends" select the box and then every shown person. Otherwise the
              // users part holds colon-separated names, and only names still in the current list
              // are checked and restored.
              if (users.equals("all")) {
                cbAll.setChecked(true);
                selectAllButton();
              } else if (users.equals("friends")) {
                cbFriends.setChecked(true);
                selectAllButton();
              } else {
                cbAll.setChecked(true);
                for (String person : users.split(":")) {
                  if (peopleList.contains(person)) {
                    lvPeople.setItemChecked(peopleList.indexOf(person), true);
                    selectedPeople.add(person);
                  }
                }
              }

              ((CheckBox) findViewById(R.id.dlg_peopleFilter_chkbx_anon)).setChecked(anon);
              ((CheckBox) findViewById(R.id.dlg_peopleFilter_chkbx_labels)).setChecked(labels);
            }
            
            tvSelectionCount.setText(context.getString(R.string.dlg_peopleFilter_tv_count_prefix)
                + " " + selectedPeople.size());

            // remove loading layer
            RelativeLayout rlLoading = (RelativeLayout) findViewById(R.id.dlg_peopleFilter_rl_loading);
            // Hiding the overlay re-enables the controls behind it.
            rlLoading.setVisibility(View.GONE);
          }
        });
      }
    }).start();

    // set initial display data
    lvPeopleAdapter =
        new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, peopleList);
    lvPeople.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // enable item selection
    lvPeople.setAdapter(lvPeopleAdapter);
    // This fires the All listener, which calls updatePeopleList, so the adapter must already be
    // set here.
    cbAll.setChecked(true);
    ((CheckBox)findViewById(R.id.dlg_peopleFilter_chkbx_labels)).setChecked(true);
    ((CheckBox)findViewById(R.id.dlg_peopleFilter_chkbx_anon)).setChecked(false);

    // set current selection count
    tvSelectionCount.setText(context.getString(R.string.dlg_peopleFilter_tv_count_prefix)
        + " " + selectedPeople.size());
    
    // show tutorial toast
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The tutorial toast appears only while the preference is missing or true; it is then stored
    // as false, so it shows once.
    if (prefs.getBoolean(context.getString(R.string.settings_key_tutorial_people_filter), true)) {
      showToast(context.getString(R.string.tutorial_people_filter_1), true);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(context.getString(R.string.settings_key_tutorial_people_filter), false);
      editor.commit();
    }
  }
  
  /*
   * updates list of displayed names based on
   * selections of All/Friends and Name Filter
   */
  private void updatePeopleList() {
    // Steps: pick the source list, apply the name filter, then re-apply checks, because the
    // rebuilt rows have new positions.
    peopleList.clear();
    if (cbAll.isChecked()) {
      peopleList.addAll(peopleListAll);
    } else if (cbFriends.isChecked()) {
      peopleList.addAll(peopleListFriends);
    }
    
    // now apply name filter if necessary
    String filterText = etNameFilter.getText().toString().toLowerCase();
    // The prefix match ignores case and loops over a clone so removals don't disturb the loop;
    // filter "jo" keeps "John" and "joan" but drops "Bojo".
    if (filterText.length() > 0) {
      for (String person : (ArrayList<String>)peopleList.clone()) {
        if (!person.toLowerCase().startsWith(filterText)) {
          peopleList.remove(peopleList.indexOf(person));
        }
      }
    }
    
    // update currently selected people
    for (int i = 0; i < peopleList.size(); i++) {
      String person = peopleList.get(i);
      lvPeople.setItemChecked(i, selectedPeople.contains(person));
    }
    
    // update listview object
    lvPeopleAdapter.notifyDataSetChanged();
  }

  /**
   * Builds the result string and closes the dialog. Selecting Ann and Bob as a subset gives
   * "users=Ann:Bob&anon=false&labels=true", and an empty selection gives "users=".
   */
  private void doneButton() {
    // build arg string
    String userList = "users=";

    // The size test keeps an empty selection from matching an empty database list as "all".
    if (selectedPeople.containsAll(peopleListAll) && selectedPeople.size() > 0) {
      // selection includes all people. simply pass in "all"
      userList += "all";
    } else if (selectedPeople.containsAll(peopleListFriends)
        && peopleListFriends.containsAll(selectedPeople)
        && selectedPeople.size() > 0) {
      userList += "friends";
      // this is specifically for exact selection of all friends.
      // handles scenario where friends are a subset of all and all friends are selected
    } else { // selection is a subset
      for (String person : selectedPeople) {
        userList += person + ":";
      }
      // Drops the trailing colon left by the loop.
      if (selectedPeople.size() > 0) {
        userList = userList.substring(0, userList.length() - 1);
      }
    }

    userArgs = userList + "&anon=" + ((CheckBox) findViewById(R.id.dlg_peopleFilter_chkbx_anon)).isChecked();
    userArgs += "&labels=" + ((CheckBox) findViewById(R.id.dlg_peopleFilter_chkbx_labels)).isChecked();
    dismiss();
  }
  
  private void cancelButton() {
    // Leaves userArgs unchanged.
    dismiss();
  }
  
  private void clearFilterButton() {
    // Setting empty text fires the watcher, which refreshes the list and hides this button.
    etNameFilter.setText("");
  }

  /**
   * Adds only the rows currently shown, so filtered-out people are not selected, while earlier
   * hidden selections stay.
   */
  private void selectAllButton() {
    for (String person : peopleList) {
      lvPeople.setItemChecked(peopleList.indexOf(person), true);
      if (!selectedPeople.contains(person)) {
        selectedPeople.add(person);
      }
    }
    tvSelectionCount.setText(context.getString(R.string.dlg_peopleFilter_tv_count_prefix)
        + " " + selectedPeople.size());
  }
  
  private void selectNoneButton() {
    // Unlike select-all, this clears the whole selection, including people hidden by the filter.
    selectedPeople.clear();
    for (int i = 0; i < lvPeopleAdapter.getCount(); i++) {
      lvPeople.setItemChecked(i, false);
    }
    tvSelectionCount.setText(context.getString(R.string.dlg_peopleFilter_tv_count_prefix)
        + " " + selectedPeople.size());
  }

  /**
   * Returns null unless Done was pressed.
   */
  public String getUserArgs() {
    return userArgs;
  }
  
  /**
   * Shows a long toast, centred on screen when forceCenter is true.
   */
  private void showToast(final String message, boolean forceCenter) {
    int duration = Toast.LENGTH_LONG;

    Toast toast = Toast.makeText(context, message, duration);
    if (forceCenter) {
      toast.setGravity(Gravity.CENTER, 0, 0);        
    }
    toast.show();
  }

  private void showToast(final String message) {
    // Shows the toast at its default position.
    showToast(message, false);
  }

}
