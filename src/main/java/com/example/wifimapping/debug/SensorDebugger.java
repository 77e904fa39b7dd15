/*
 * Shows each sensor that the bound SensorService reports as a checkable row and streams live
 * readings into the checked rows. On resume the activity starts and binds the service and
 * registers a receiver for SENSOR_CHANGED broadcasts. The first connection builds four
 * index-aligned lists (sensor names, checked flags, latest data text, and the adapter's row text)
 * and turns on broadcasting. Checking a row starts that sensor at the fastest delay unless
 * listening is paused; the button pauses all sensors or resumes the checked ones. On pause it
 * stops listening and broadcasting, unbinds and unregisters, and the next connection restarts the
 * checked sensors unless paused.
 */
package com.example.wifimapping.debug;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifimapping.Map;
import com.example.wifimapping.R;
import com.example.wifimapping.SettingsAccnt;
import com.example.wifimapping.SettingsDev;
import com.example.wifimapping.utils.SensorService;

import java.util.ArrayList;

public class SensorDebugger extends ActionBarActivity {

    // UI elements
    private TextView status;
    /**
     * Uses multiple-choice mode, so the ListView itself holds which rows are checked;
     * sensorListening mirrors that state by row index.
     */
    private ListView sensorList;
    private Button listenButton;

    // List adapters
    private ArrayList<String> sensors;
    private ArrayAdapter<String> sensorsAdapter;

    // Sensor data
    private ArrayList<String> availableSensors;
    /**
     * Index i in availableSensors, sensorListening, sensorData and sensors always refers to the
     * same sensor; the first three are null until the service first connects.
     */
    private ArrayList<Boolean> sensorListening;
    private ArrayList<String> sensorData;

    // SensorService
    private SensorService sensorService;
    /**
     * Cleared in onPause even though sensorService keeps its reference, so onResume binds again.
     */
    private boolean sensorServiceConnected;
    /**
     * True while not paused; it decides whether checking a row or reconnecting starts sensors
     * right away.
     */
    private boolean listening;

    // Receiver for status output
    private BroadcastReceiver receiverSensorChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore unrelated intent actions
            String action = intent.getAction();
            // Repeats the IntentFilter check from onResume, so only SENSOR_CHANGED intents get
            // past this point.
            if(!action.equals("SensorService.SENSOR_CHANGED"))
                return;

            // Parse the sensor data
            int sensorType = intent.getIntExtra("SensorService.SENSOR_TYPE", -1);
            String sensorString = intent.getStringExtra("SensorService.SENSOR_STRING");
            float[] values = intent.getFloatArrayExtra("SensorService.EVENT_DATA");
            String s = SensorService.getDataString(sensorType, values);

            // Rows are matched by sensor name, and only checked rows are rewritten; an unchecked
            // row keeps the last text it showed.
            for(int i = 0; i < availableSensors.size(); i++){
                if(availableSensors.get(i).equals(sensorString) && sensorListening.get(i)){
                    sensorData.set(i, s);
                    updateSensorList(i);
                }
            }
        }
    };

    // Service Connection for SensorService
    private ServiceConnection sensorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast relies on SensorService returning its LocalBinderSensorService from onBind;
            // binding is in-process.
            SensorService.LocalBinderSensorService binder = (SensorService.LocalBinderSensorService) service;
            sensorService = binder.getService();
            sensorServiceConnected = true;

            log("Connected to sensorService");
            updateStatus("Connected to Sensor Service");
            // Listen to Broadcasts
            sensorService.startBroadcastData();

            // Refresh Lists/Data
            if(availableSensors == null){
                // Runs only on the first connection. Each row gets an empty placeholder, so the
                // index-based set calls in updateSensorList find a slot for every sensor.
                availableSensors = new ArrayList<>();
                sensorData = new ArrayList<>();
                sensorListening = new ArrayList<>();
                availableSensors.addAll(sensorService.getAvailableSensorStrings());
                for (int i = 0; i < availableSensors.size(); i++) {
                    sensorData.add("");
                    sensors.add("");
                    sensorListening.add(false);
                }
                // No row is checked yet, so there is nothing to pause or resume.
                listenButton.setEnabled(false);
                updateSensorList();
            } else if(listening) { // Restore Listening Status for Sensors
                // onPause stopped every sensor, so each checked sensor is started again here. The
                // button is enabled only if at least one row is checked; when paused, nothing is
                // restarted and the button keeps its state.
                listenButton.setEnabled(false);
                for(int i = 0; i < availableSensors.size(); i++){
                    if(sensorListening.get(i)){
                        listenButton.setEnabled(true);
                        sensorService.startListening(availableSensors.get(i), SensorManager.SENSOR_DELAY_FASTEST);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            log("Disconnected from sensorService");
            updateStatus("Disconnected from Sensor Service");
            // Only the flag is cleared; the next onResume sees it and binds again.
            sensorServiceConnected = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_debugger);

        // Setup UI elements
        status = (TextView) findViewById(R.id.sensor_debug_tv_status);
        sensors = new ArrayList<>();

        sensorList = (ListView) findViewById(R.id.sensor_debug_lv_sensors);
        // The activated layout highlights checked rows, and the adapter shows the live contents of
        // the sensors list.
        sensorsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, sensors);
        sensorList.setAdapter(sensorsAdapter);
        sensorList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // By the time this listener runs, the ListView has already flipped the clicked
                // row, so this reads its new checked state.
                SparseBooleanArray checked = sensorList.getCheckedItemPositions();
                boolean selecting = checked.get(position);
                sensorListening.set(position,selecting);
                if(selecting){
                    if(listening) {
                        sensorService.startListening(availableSensors.get(position), SensorManager.SENSOR_DELAY_FASTEST);
                    }
                    // A checked row can be paused or resumed, whether or not listening is paused.
                    listenButton.setEnabled(true);
                } else {
                    listenButton.setEnabled(false);
                    // stopListening takes no sensor and stops all of them, so every row that is
                    // still checked is started again. The button stays enabled only if one such
                    // row remains; for example, if rows 0 and 2 are checked and row 2 is
                    // unchecked, only sensor 0 restarts.
                    sensorService.stopListening();
                    for(int i = 0; i < availableSensors.size(); i++){
                        if(sensorListening.get(i)){
                            listenButton.setEnabled(true);
                            if(listening)
                                sensorService.startListening(availableSensors.get(i), SensorManager.SENSOR_DELAY_FASTEST);
                        }
                    }
                }
            }
        });

        listenButton = (Button) findViewById(R.id.sensor_debug_btn_listen);
        // The button starts disabled and shows the pause label, because no row is checked and
        // listening starts in the unpaused state.
        listenButton.setEnabled(false);
        listenButton.setText(getString(R.string.sensor_debug_btn_listen_pause));
        listening = true; //Sensor Service Listening Status
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before binding so that broadcasts are received as soon as onServiceConnected
        // calls startBroadcastData.
        registerReceiver(receiverSensorChanged, new IntentFilter("SensorService.SENSOR_CHANGED"));

        // Start sensorService if not running
        startService(new Intent(this, SensorService.class));

        // Try to bind to sensorService
        if(sensorService == null || !sensorServiceConnected) {
            // startService keeps the service running apart from this binding; the actual
            // connection is reported later in onServiceConnected.
            sensorServiceConnected = false;
            log("Binding to sensorService");
            updateStatus("Connecting to Sensor Service...");
            Intent intent = new Intent(this, SensorService.class);
            bindService(intent, sensorServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The developer menu is added only when the developer-mode preference is true; it defaults
        // to false.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(this.getString(R.string.settings_key_misc_developerMode), false))
            getMenuInflater().inflate(R.menu.menu_dev, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings_dev) {
            Intent intent = new Intent(this, SettingsDev.class);
            startActivity(intent);
        } else if (id == R.id.action_debug_wifi) {// Start the DebugWiFi activity
            Intent intent = new Intent(this, WiFiDebugger.class);
            startActivity(intent);
        } else if (id == R.id.action_debug_sensors) {
            Intent intent = new Intent(this, SensorDebugger.class);
            startActivity(intent);
        } else if (id == R.id.action_debug_motion) {
            Intent intent = new Intent(this, MotionDebugger.class);
            startActivity(intent);
        } else if (id == R.id.action_debug_map) {
            Intent intent = new Intent(this, MapDebugger.class);
            startActivity(intent);
        } else if (id == R.id.action_map) {
            Intent intent = new Intent(this, Map.class);
            startActivity(intent);
        } else if (id == R.id.action_settings_accnt) {
            Intent intent = new Intent(this, SettingsAccnt.class);
            startActivity(intent);
        }

        // Each matched item has already started its activity, and every item is still passed on to
        // the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // Stop sensor listening and unbind
        if(sensorService != null && sensorServiceConnected){
            // Stops every sensor and the broadcasts before unbinding, so nothing keeps streaming
            // while the activity is not visible.
            sensorService.stopListening();
            sensorService.stopBroadcastData();
            sensorServiceConnected = false;
        }
        try { // Also releases a binding whose callback has not arrived yet
            unbindService(sensorServiceConnection);
        } catch(IllegalArgumentException ignored){ }
        try { // Receiver may not be registered
            unregisterReceiver(receiverSensorChanged);
        } catch(IllegalArgumentException ignored){ }
        super.onPause();
    }


    /**
     * The label decides the action: pause stops all sensors, while resume restarts only the rows
     * marked in sensorListening. Any other label does nothing.
     */
    public void listenButton(View view) {
        // Get button text for toggle
        String resumeString = getString(R.string.sensor_debug_btn_listen_resume);
        String pauseString = getString(R.string.sensor_debug_btn_listen_pause);
        String curText = listenButton.getText().toString();

        if (curText.equals(pauseString)) {
            sensorService.stopListening();
            listenButton.setText(resumeString);
            listening = false;
        } else if (curText.equals(resumeString)) {
            for(int i = 0; i < availableSensors.size(); i++){
                if(sensorListening.get(i)) {
                    sensorService.startListening(availableSensors.get(i), SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
            listenButton.setText(pauseString);
            listening = true;
        }
    }


    /** Shortcut to {@link #updateSensorList(int)} */
    private void updateSensorList(){updateSensorList(-1);}
    /** Shortcut to {@link #updateSensorList(ArrayList)} */
    private void updateSensorList(int entry){
        // A negative entry means every row. For example, -1 with three sensors gives [0, 1, 2],
        // and 2 gives [2].
        ArrayList<Integer> entries = new ArrayList<>();
        if(entry >= 0)
            entries.add(entry);
        else
            for(int i = 0; i < availableSensors.size(); i++){
                entries.add(i);
            }
        updateSensorList(entries);
    }

    /** Update sensor debug info in list
     * @param entries Indices of entries which should be updated
     */
    private void updateSensorList(ArrayList<Integer> entries){
        for (int entry : entries) {
            String newEntry = availableSensors.get(entry);
            // The row text is the sensor name, then the data on a second line if there is any,
            // then a trailing newline. For example, name "Gyro" with empty data gives "Gyro\n".
            if(entry < sensorData.size() && sensorData.get(entry).length() > 0)
                newEntry += "\n" + sensorData.get(entry);
            newEntry += "\n";

            // Grows the list by only one slot, which is enough when rows are filled in order; for
            // example, with size 2, entry 2 adds one slot and then sets index 2.
            if(sensors.size()-1 < entry) // If array too short
                sensors.add("");
            sensors.set(entry, newEntry);
        }
        // The adapter is notified once, after every requested row has been rewritten.
        sensorsAdapter.notifyDataSetChanged();
    }

    /** Change UI status text
     * @param message New information / status message
     */
    private void updateStatus(String message){
        status.setText(message);
    }


    /** Print to Logcat */
    private void log(String message){log(message, 0);}

    /** Print to Logcat
     * @param message Message to be printed
     * @param level Accuracy level of the logging message -> indentation
     */
    private void log(String message, int level){
        // Each indent level is one space, and it is also applied after every newline. For example,
        // level 2 with "a\nb" logs "  a\n  b" after the "MapScreen: " prefix.
        String indent = "";
        for (int i = 0; i<level; i++){
            indent += " ";
        }
        Log.i("WiFiLog",  "MapScreen: " + indent +message.replace("\n","\n" + indent));
    }

    /** Show toast information message */
    private void showToast(String message){
        // Shows the message as a short toast for this activity.
        Toast.makeText(this, message,Toast.LENGTH_SHORT).show();
    }
}
