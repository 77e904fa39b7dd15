/*
 * Runs as a bound Android service that listens to device sensors, keeps their latest readings, and
 * derives orientation from the rotation vector or, when that sensor is absent, from gravity plus
 * magnetic field. In motion-recording mode it also turns linear acceleration into the world frame,
 * integrates it into velocity and position, and counts steps from peaks of the vertical component.
 * Clients bind, take the instance from the binder, and call startListening, startLogData or
 * startRecordMotion. Every event then flows through onSensorChanged, which can broadcast the
 * reading as an intent and append timestamped rows to per-type logs. Each log has its own
 * one-permit semaphore, and clients drain it with getLoggedData, which hands back the filled lists
 * and puts empty ones in their place.
 */
package com.example.wifimapping.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class SensorService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,SensorEventListener {
    // <editor-fold defaultstate="collapsed" desc="Constants and Data Members">
    public static final String SENSOR_CHANGED = "SensorService.SENSOR_CHANGED";
    /**
     * Extras keys for the SENSOR_CHANGED broadcast: the sensor's description from getSensorString,
     * its int type, and the cloned float[] of values.
     */
    public static final String SENSOR_STRING = "SensorService.SENSOR_STRING";
    public static final String SENSOR_TYPE = "SensorService.SENSOR_TYPE";
    public static final String EVENT_DATA = "SensorService.EVENT_DATA";
    /**
     * Codes for derived data that startLogData and getLoggedData accept as log keys; startLogData
     * translates them into registrations of the real sensors they are computed from.
     */
    public static final int TYPE_ROTATION_MATRIX = -10;
    public static final int TYPE_ROLLPITCHYAW = -11;
    public static final int TYPE_LINEAR_ACCELERATION_GLOBAL = -12;

    /**
     * In-process clients call getService() on this binder and then invoke the public methods
     * directly on this instance.
     */
    private final IBinder binder = new LocalBinderSensorService();

    private Handler mHandler;

    private SharedPreferences prefs;

    private SensorManager sensorManager;
    /**
     * Snapshot of all sensors taken once in onCreate; both getSensor lookups search only this
     * list.
     */
    private List<Sensor> availableSensors;
    /**
     * Latest cloned values per sensor type, overwritten on every event.
     */
    private HashMap<Integer,float[]> sensorData;
    private boolean broadcastData;  // broadcast new sensor data along sensorEventIntent
    /**
     * Gates the integration and step-counting block in onSensorChanged and makes orientation be
     * computed even when no orientation log is active.
     */
    private boolean recordMotion;
    private HashMap<Integer,ArrayList<double[]>> loggedData;    // logs double arrays associate with Sensor.TYPE_*
    /**
     * One single-permit semaphore per logged type, created alongside its list in startLogData; it
     * guards that list between event appends and the drain or clear methods.
     */
    private HashMap<Integer,Semaphore> loggedDataMutex;
    /**
     * Per-type logging switch; a missing key counts as off. stopLogData sets false but keeps the
     * rows already collected so they can still be fetched.
     */
    private HashMap<Integer,Boolean> logData;
    /**
     * Nanosecond base subtracted from each logged row's timestamp. Example: if the first event
     * after a reset has ts 5000000000, its row time is 0 and an event 20 ms later logs 20000000.
     */
    private long logTimeOffset;
    /**
     * Raised in onCreate, by getLoggedData() and by clearLoggedData(true); the next event then
     * adopts its own timestamp as logTimeOffset and clears the flag under the mutex below.
     */
    private boolean resetLogTimeOffset;
    private Semaphore resetLogTimeOffsetMutex;

    /**
     * Both stay null until their first reading, so the gravity and magnetic path yields a rotation
     * only after each sensor has reported once.
     */
    private float[] gravity = null;
    private float[] magneticField = null;
    /**
     * 3x3 matrix in row-major order as SensorManager fills it; convertToGlobal multiplies by it
     * and convertToLocal by its transpose.
     */
    private float[] rotationMatrix;
    /**
     * Holds what SensorManager.getOrientation writes: azimuth, pitch and roll in radians, in that
     * order.
     */
    private float[] rollPitchYaw;
    /**
     * Ring buffer of the last accelerationWindow device-frame readings, written at
     * accelerationIndex.
     */
    private float[][] acceleration;
    private float[] accelerationAverage;
    private float[] accelerationHighPass;
    private float[] accelerationGlobal;
    /**
     * Global acceleration from the previous linear-acceleration event; compared against the
     * current one to spot the peaks counted as steps.
     */
    private float[] prevAccelerationGlobal;
    /**
     * Integrated from accelerationGlobal and zeroed every 20 seconds in onSensorChanged.
     */
    private float[] velocityGlobal;
    private float[] positionGlobal;

    private int accelerationIndex = 0;
    /**
     * Sizes the ring buffer in onCreate; changing it afterwards would not resize the array already
     * allocated.
     */
    private int accelerationWindow = 20;
    private int steps;
    /**
     * True while waiting for a rising peak to count; false after a step until the vertical
     * acceleration rises again.
     */
    private boolean stepUp;
    private long lastStepTime;
    /**
     * Nanoseconds, so 0.2 s must pass between counted steps.
     */
    private long minStepTime = 200000000L;
    /**
     * Event timestamps in nanoseconds; 0 means not yet set, and the first linear-acceleration
     * event fills them in.
     */
    private long lastAccelerationUpdate;
    private long lastAccelerationReset;

    public class LocalBinderSensorService extends Binder {
        public SensorService getService() {
            return SensorService.this;
        }
    }
    private float filterFactor = 0.1f;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Required Override Functions">
    @Override
    public IBinder onBind(Intent intent){
        // Every bind receives the same binder, so all clients share one instance and its state.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers this instance for preference changes, then replays each stored key through the
        // same handler.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadPreferences();

        sensorData = new HashMap<>();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Lists every sensor on the device; lookups by type or description only ever find sensors
        // in this list.
        availableSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        loggedData = new HashMap<>();
        loggedDataMutex = new HashMap<>();
        // uptimeMillis is in milliseconds; multiplying by 1000000 gives nanoseconds to match event
        // timestamps until the first event replaces it.
        logTimeOffset = SystemClock.uptimeMillis() * 1000000;
        resetLogTimeOffset = true;
        resetLogTimeOffsetMutex = new Semaphore(1);

        broadcastData = false;
        recordMotion = false;
        logData = new HashMap<>();

        rotationMatrix = new float[9];
        rollPitchYaw = new float[3];

        // The buffer starts at all zeros, so the running mean starts at zero and only reflects
        // real readings once the window has been filled.
        acceleration = new float[accelerationWindow][3];
        accelerationAverage = new float[3];
        accelerationHighPass = new float[3];
        accelerationGlobal = new float[3];
        prevAccelerationGlobal = new float[3];
        velocityGlobal = new float[3];
        positionGlobal = new float[3];
        lastAccelerationUpdate = 0;
        lastAccelerationReset = 0;
    }

    @Override
    public void onDestroy() {
        // Unregisters this listener from every sensor so no more callbacks arrive after the
        // service is gone.
        stopListening();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Mutators">
    private void loadPreferences() {
        // Replays every stored key through onSharedPreferenceChanged so startup follows the same
        // path as later changes.
        Set<String> prefKeys = prefs.getAll().keySet();
        for(String key : prefKeys) { onSharedPreferenceChanged(prefs,key); }
    }

    /**
     * Every overload funnels into startListening(Sensor, int). String variants must match a full
     * getSensorString description, and the default rate is SENSOR_DELAY_NORMAL.
     */
    public boolean startListening(int sensorType){ return startListening(getSensor(sensorType)); }
    public boolean startListening(int sensorType, int samplingRate){ return startListening(getSensor(sensorType), samplingRate); }
    public boolean startListening(String sensorString){ return startListening(getSensor(sensorString)); }
    public boolean startListening(String sensorString, int samplingRate){ return startListening(getSensor(sensorString), samplingRate); }
    public boolean startListening(Sensor sensor){ return startListening(sensor, SensorManager.SENSOR_DELAY_NORMAL); }
    public boolean startListening(Sensor sensor, int samplingRate){
        // Returns false when no matching sensor was found, or when SensorManager refuses the
        // registration.
        if(sensor != null){ return sensorManager.registerListener(this, sensor, samplingRate); }
        return false;
    }
    public void stopListening(int sensorType){ stopListening(getSensor(sensorType)); }
    public void stopListening(String sensorString){ stopListening(getSensor(sensorString)); }
    public void stopListening(Sensor sensor){
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
    }
    /**
     * Drops every registration this instance holds, including ones kept for logs or motion
     * recording.
     */
    public void stopListening() {
        sensorManager.unregisterListener(this);
    }
    /**
     * Returns the exact descriptions that startListening(String) and stopListening(String) accept,
     * sorted alphabetically.
     */
    public ArrayList<String> getAvailableSensorStrings(){
        ArrayList<String> res = new ArrayList<String>();
        for(Sensor sensor : availableSensors) res.add(getSensorString(sensor));
        Collections.sort(res);
        return res;
    }
    public void startBroadcastData(){
        broadcastData = true;
    }
    public void stopBroadcastData(){
        broadcastData = false;
    }
    /**
     * Defaults to the fastest rate the platform offers.
     */
    public void startLogData(int sensorType){ startLogData(sensorType, SensorManager.SENSOR_DELAY_FASTEST); }
    /**
     * Each call swaps in a new empty list and semaphore for the type, so rows not yet fetched are
     * discarded.
     */
    public void startLogData(int sensorType, int samplingRate) {
        logData.put(sensorType, true);
        loggedData.put(sensorType, new ArrayList<double[]>());
        loggedDataMutex.put(sensorType, new Semaphore(1));

        // Orientation prefers the rotation vector and falls back to gravity plus magnetic field.
        // If neither is present, nothing is registered for orientation and no orientation rows are
        // ever logged.
        if (sensorType == TYPE_ROTATION_MATRIX || sensorType == TYPE_ROLLPITCHYAW) {
            if (getSensor(Sensor.TYPE_ROTATION_VECTOR) != null) { startListening(Sensor.TYPE_ROTATION_VECTOR, samplingRate); }
            else if (getSensor(Sensor.TYPE_GRAVITY) != null) {
                startListening(Sensor.TYPE_GRAVITY, samplingRate);
                startListening(Sensor.TYPE_MAGNETIC_FIELD, samplingRate);
            }
        } else if (sensorType == TYPE_LINEAR_ACCELERATION_GLOBAL){
            // Global linear acceleration needs both the device-frame reading and an orientation
            // source to rotate it.
            startListening(Sensor.TYPE_LINEAR_ACCELERATION, samplingRate);
            if(getSensor(Sensor.TYPE_ROTATION_VECTOR) != null){ startListening(Sensor.TYPE_ROTATION_VECTOR, samplingRate); }
            else if (getSensor(Sensor.TYPE_GRAVITY) != null) {
                startListening(Sensor.TYPE_GRAVITY, samplingRate);
                startListening(Sensor.TYPE_MAGNETIC_FIELD, samplingRate);
            }
        }
        else { startListening(sensorType, samplingRate); }
    }
    /**
     * Stops appending rows only; sensor registrations stay in place and collected rows remain
     * available to getLoggedData.
     */
    public void stopLogData(int sensorType) {
        logData.put(sensorType,false);
    }

    /**
     * Resets the step counter and step state but not velocity, position or the acceleration
     * buffer. It registers the same orientation source as startLogData, plus linear acceleration,
     * all at the fastest rate.
     */
    public void startRecordMotion(){
        recordMotion = true;
        steps = 0;
        stepUp = true;
        lastStepTime = 0;
        if(getSensor(Sensor.TYPE_ROTATION_VECTOR) != null){ startListening(Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_FASTEST); }
        else if (getSensor(Sensor.TYPE_GRAVITY) != null) {
            startListening(Sensor.TYPE_GRAVITY, SensorManager.SENSOR_DELAY_FASTEST);
            startListening(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_FASTEST);
        }
        startListening(Sensor.TYPE_LINEAR_ACCELERATION, SensorManager.SENSOR_DELAY_FASTEST);
    }
    public void stopRecordMotion(){
        recordMotion = false;
        // A log that is still running on these sensors keeps them registered.
        for (int type : new int[]{TYPE_ROTATION_MATRIX, TYPE_ROLLPITCHYAW, TYPE_LINEAR_ACCELERATION_GLOBAL, Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION}) {
            // A type that was never logged has no key and so does not block the unregistering
            // below.
            if (logData.containsKey(type) && logData.get(type)) return;
        }
        // Mirrors the sensor choice made in startRecordMotion so exactly the sensors it registered
        // are removed.
        if(getSensor(Sensor.TYPE_ROTATION_VECTOR) != null){ stopListening(Sensor.TYPE_ROTATION_VECTOR); }
        else if (getSensor(Sensor.TYPE_GRAVITY) != null) {
            stopListening(Sensor.TYPE_GRAVITY);
            stopListening(Sensor.TYPE_MAGNETIC_FIELD);
        }
        stopListening(Sensor.TYPE_LINEAR_ACCELERATION);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Sensor Event Listeners">
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        // Event timestamp in nanoseconds; it drives log times, integration intervals and step
        // spacing.
        final long ts = event.timestamp;
        // The flag is checked without the lock first, then again under it, so only the first event
        // after a reset sets the base. An interrupted acquire skips the reset and keeps the old
        // offset.
        if(resetLogTimeOffset){
            try {
                resetLogTimeOffsetMutex.acquire();
                if (resetLogTimeOffset) {
                    logTimeOffset = ts;
                    resetLogTimeOffset = false;
                }
                resetLogTimeOffsetMutex.release();
            } catch(InterruptedException ex) {
            }
        }
        final int type = sensor.getType();
        // SensorManager pools and reuses event objects, so the values are copied before they are
        // stored in sensorData, the ring buffer, the logs or the broadcast.
        final float[] values = event.values.clone();

        // keep track of latest sensor data
        sensorData.put(type,values);

        // <editor-fold defaultstate="collapsed" desc="Derived Sensor Data">
        // <editor-fold defaultstate="collapsed" desc="Rotation Matrix and Euler Angles">
        boolean orientationUpdated = false;
        // Orientation is recomputed only while something consumes it: motion recording, or an
        // active log of any of the three derived types.
        if (recordMotion ||
                (logData.containsKey(TYPE_ROTATION_MATRIX) && logData.get(TYPE_ROTATION_MATRIX)) ||
                (logData.containsKey(TYPE_ROLLPITCHYAW) && logData.get(TYPE_ROLLPITCHYAW)) ||
                (logData.containsKey(TYPE_LINEAR_ACCELERATION_GLOBAL) && logData.get(TYPE_LINEAR_ACCELERATION_GLOBAL) )) {
            // The gravity and magnetic path is used only when the device has no rotation vector
            // sensor. Otherwise gravity and magnetic events leave the matrix untouched.
            if(getSensor(Sensor.TYPE_ROTATION_VECTOR) == null && (type == Sensor.TYPE_GRAVITY || type == Sensor.TYPE_MAGNETIC_FIELD)) {
                if (type == Sensor.TYPE_GRAVITY) {
                    gravity = event.values.clone();
                } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticField = values;
                }
                if (gravity != null && magneticField != null) {
                    // The inclination matrix is written into a throwaway array; only the rotation
                    // matrix is kept.
                    SensorManager.getRotationMatrix(rotationMatrix, new float[9], gravity, magneticField);
                    SensorManager.getOrientation(rotationMatrix, rollPitchYaw);
                    orientationUpdated = true;
                }
            } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
                // The target array has length 9, so the full 3x3 matrix is produced.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
                SensorManager.getOrientation(rotationMatrix, rollPitchYaw);
                orientationUpdated = true;
            }
        }
        // </editor-fold>

        if(recordMotion && type == Sensor.TYPE_LINEAR_ACCELERATION) {
            // On the first event both bases equal ts, so the first interval below is zero and
            // nothing is integrated.
            if (lastAccelerationReset == 0) { lastAccelerationReset = ts; }
            if (lastAccelerationUpdate == 0) { lastAccelerationUpdate = ts; }

            // <editor-fold defaultstate="collapsed" desc="Velocity and Position Update">
            // Velocity and Position Resets
            if (ts - lastAccelerationReset > 20000000000L) {
                for(int i = 0; i < 3; i++) {
                    velocityGlobal[i] = 0;
                    positionGlobal[i] = 0;
                }
                lastAccelerationReset = ts;
            }
            // After a gap of more than 0.5 s, the base jumps to ts, so the next check sees zero
            // elapsed time and skips integrating across the gap.
            if (ts - lastAccelerationUpdate > 500000000L) {
                lastAccelerationUpdate = ts;
            }

            // Update Velocity and Position
            if (ts - lastAccelerationUpdate > 0){
                // Position advances with the old velocity before velocity is updated, and uses the
                // accelerationGlobal left by the previous event. Example: v=0.5, a=1, dt=0.01
                // gives p += 0.005, then v=0.51.
                final double dt = (ts - lastAccelerationUpdate) / 1000000000d;
                for (int i=0; i < positionGlobal.length; i++){ positionGlobal[i] += velocityGlobal[i] * dt; }
                for (int i=0; i < velocityGlobal.length; i++){ velocityGlobal[i] += accelerationGlobal[i] * dt; }
                lastAccelerationUpdate = ts;
            }
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="Acceleration Update">
            acceleration[accelerationIndex] = values;
            // Low-Pass Filter
            for(int i=0; i < accelerationAverage.length; i++) {
                // Turns the previous mean back into a sum, subtracts the slot after the current
                // index (the oldest reading in the ring), adds the new reading and divides by the
                // window. Example: from all zeros, a first x of 2 gives (0*20 - 0 + 2)/20 = 0.1.
                accelerationAverage[i] = (accelerationAverage[i]*accelerationWindow - acceleration[(accelerationIndex+1)%accelerationWindow][i] + acceleration[accelerationIndex][i])/accelerationWindow;
            }
            // High-Pass Filter
            for (int i=0; i < 3; i++) { accelerationHighPass[i] = values[i] - accelerationAverage[i]; }
            // Uses whatever rotation matrix the latest orientation event left. Each call allocates
            // a new array, so earlier getAccelerationGlobal results stay unchanged.
            accelerationGlobal = convertToGlobal(values);
            // Wraps the index from 19 back to 0 with the default window.
            accelerationIndex = (accelerationIndex + 1) % accelerationWindow;
            // </editor-fold>

            // Detect steps from peaks of the global z-acceleration
            if (ts - lastStepTime > minStepTime && accelerationGlobal[2] > 1) {
                if (accelerationGlobal[2] < prevAccelerationGlobal[2] && stepUp) {
                    stepUp = false;
                    steps++;
                    lastStepTime = ts;
                } else if (accelerationGlobal[2] > prevAccelerationGlobal[2] && !stepUp) {
                    stepUp = true;
                }
            }
            // Keeps a copy of this event's global acceleration for the next event's peak
            // comparison.
            prevAccelerationGlobal = accelerationGlobal.clone();
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Broadcast Sensor Data">
        if(broadcastData) {
            // One intent per event carrying the action and the three extras; listeners filter on
            // SENSOR_CHANGED.
            Intent sensorEventIntent = new Intent(SENSOR_CHANGED);
            sensorEventIntent.putExtra(SENSOR_STRING, getSensorString(sensor));
            sensorEventIntent.putExtra(SENSOR_TYPE, type);
            sensorEventIntent.putExtra(EVENT_DATA, values);
            sendBroadcast(sensorEventIntent);
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="Logging Sensor Data">
        if(logData.containsKey(type) && logData.get(type)){
            try {
                // The semaphore exists because startLogData creates it together with the logData
                // entry.
                loggedDataMutex.get(type).acquire();
                double[] toLog = new double[values.length + 1];
                toLog[0] = (ts - logTimeOffset);
                for (int i = 0; i < values.length; i++) toLog[i + 1] = values[i];
                loggedData.get(type).add(toLog);
                loggedDataMutex.get(type).release();
            } catch (InterruptedException ex) {
                log("sensorChanged could not acquire mutex!");
            }
        }
        // The matrix and roll-pitch-yaw rows are written on each event that updated the orientation
        // (rotation vector, or gravity and magnetic field once both have arrived), one row per event.
        if(logData.containsKey(TYPE_ROTATION_MATRIX) && logData.get(TYPE_ROTATION_MATRIX) && orientationUpdated){
            try {
                loggedDataMutex.get(TYPE_ROTATION_MATRIX).acquire();
                // Ten entries per row: the relative time, then the nine matrix entries in
                // row-major order.
                double[] toLog = new double[rotationMatrix.length + 1];
                toLog[0] = (ts - logTimeOffset);
                for (int i = 0; i < rotationMatrix.length; i++) toLog[i + 1] = rotationMatrix[i];
                loggedData.get(TYPE_ROTATION_MATRIX).add(toLog);
                loggedDataMutex.get(TYPE_ROTATION_MATRIX).release();
            } catch (InterruptedException ex) {
                log("sensorChanged could not acquire mutex!");
            }
        }
        if(logData.containsKey(TYPE_ROLLPITCHYAW) && logData.get(TYPE_ROLLPITCHYAW) && orientationUpdated){
            try {
                loggedDataMutex.get(TYPE_ROLLPITCHYAW).acquire();
                // Four entries per row: the relative time, then the three angles in getOrientation
                // order.
                double[] toLog = new double[rollPitchYaw.length + 1];
                toLog[0] = (ts - logTimeOffset);
                for (int i = 0; i < rollPitchYaw.length; i++) toLog[i + 1] = rollPitchYaw[i];
                loggedData.get(TYPE_ROLLPITCHYAW).add(toLog);
                loggedDataMutex.get(TYPE_ROLLPITCHYAW).release();
            } catch (InterruptedException ex) {
                log("sensorChanged could not acquire mutex!");
            }
        }
        // Logged only on linear-acceleration events, each one rotated by the latest rotation
        // matrix.
        if(logData.containsKey(TYPE_LINEAR_ACCELERATION_GLOBAL) && logData.get(TYPE_LINEAR_ACCELERATION_GLOBAL) && type == Sensor.TYPE_LINEAR_ACCELERATION){
            try {
                loggedDataMutex.get(TYPE_LINEAR_ACCELERATION_GLOBAL).acquire();
                // Computed separately from accelerationGlobal, so this log also works when motion
                // recording is off.
                float[] linearAccelerationGlobal = convertToGlobal(values);
                double[] toLog = new double[linearAccelerationGlobal.length + 1];
                toLog[0] = (ts - logTimeOffset);
                for (int i = 0; i < linearAccelerationGlobal.length; i++) toLog[i + 1] = linearAccelerationGlobal[i];
                loggedData.get(TYPE_LINEAR_ACCELERATION_GLOBAL).add(toLog);
                loggedDataMutex.get(TYPE_LINEAR_ACCELERATION_GLOBAL).release();
            } catch (InterruptedException ex) {
                log("sensorChanged could not acquire mutex!");
            }
        }
        // </editor-fold>
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Accessors">
    //Converts device frame acceleration to global frame acceleration using rotation matrix
    public float[] convertToGlobal(float[] local){
        // Any length other than 3 gives null rather than a vector.
        if(local.length != 3){
            return null;
        }
        float[] global = new float[3];
        // i/3 picks the row and i%3 the column, so global = R * local. With an identity matrix the
        // output equals the input.
        for(int i = 0; i<9; i++){ global[i/3] += local[i%3]*rotationMatrix[i]; }
        return global;
    }
    //Converts a global frame vector to the device frame using the transposed rotation matrix
    public float[] convertToLocal(float[] global){
        if(global.length != 3){
            return null;
        }
        float[] local = new float[3];
        // The index (i*3%9) + i/3 reads R[col][row], applying the transpose. For i=1 it adds
        // global[1]*R[3], that is R[1][0], into local[0].
        for(int i = 0; i<9; i++){ local[i/3] += global[i%3]*rotationMatrix[(i*3%9) + i/3]; }
        return local;
    }

    /**
     * Drains a single type: returns its list and installs an empty one. Unknown types give an
     * empty list, and an interrupted acquire also returns an empty list while leaving the rows in
     * place.
     */
    public ArrayList<double[]> getLoggedData(int sensorType){
        ArrayList<double[]> res;
        if(!loggedData.containsKey(sensorType)){
            res = new ArrayList<>();
        } else {
            try {
                loggedDataMutex.get(sensorType).acquire();
                res = loggedData.get(sensorType);
                loggedData.put(sensorType, new ArrayList<double[]>());
                loggedDataMutex.get(sensorType).release();
            } catch(InterruptedException ex){
                log("getLoggedData could not acquire mutex!");
                res = new ArrayList<>();
            }
        }
        return res;
    }
    /**
     * Locks every log in key-set order, swaps out all lists at once and raises the reset flag, so
     * the event after a drain becomes time zero. Returns null if interrupted before the swap.
     */
    public HashMap<Integer,ArrayList<double[]>> getLoggedData() {
        HashMap<Integer,ArrayList<double[]>> res = null;
        try {
            for (int sensorType : loggedData.keySet()) { loggedDataMutex.get(sensorType).acquire(); }
            res = new HashMap<>();
            for (int sensorType : loggedData.keySet()) {
                res.put(sensorType, loggedData.get(sensorType));
                loggedData.put(sensorType, new ArrayList<double[]>());
            }
            resetLogTimeOffset = true;
        } catch (InterruptedException ex) { }
        finally{
            for (int sensorType : loggedData.keySet()) { loggedDataMutex.get(sensorType).release(); }
            if(res != null){
                // Guarantees that every known type appears in the result, with an empty list if
                // needed.
                for (int sensorType : loggedData.keySet()) { if(!res.containsKey(sensorType)){res.put(sensorType, new ArrayList<double[]>());} }
            }
        }
        return res;
    }
    public void clearLoggedData(){ clearLoggedData(true); }
    /**
     * Empties every log without returning rows. resetTimer is assigned directly to the flag, so
     * passing false also cancels a reset still pending from an earlier drain.
     */
    public void clearLoggedData(boolean resetTimer){
        try {
            for (int sensorType : loggedData.keySet()) { loggedDataMutex.get(sensorType).acquire(); }
            for (int sensorType : loggedData.keySet()) { loggedData.put(sensorType, new ArrayList<double[]>()); }
            resetLogTimeOffset = resetTimer;
        } catch (InterruptedException ex) { return; }
        finally { for (int sensorType : loggedData.keySet()) { loggedDataMutex.get(sensorType).release(); } }
    }
    public String getLoggedDataString(int sensorType){ return getLogString(getLoggedData(sensorType)); }
    /**
     * Drains all logs through getLoggedData(); returns null when that drain returns null.
     */
    public HashMap<Integer,String> getLoggedDataStrings(){
        HashMap<Integer,String> res;
        HashMap<Integer,ArrayList<double[]>> loggedData = getLoggedData();
        if(loggedData == null){ res = null; }
        else {
            res = new HashMap<>();
            for(int sensorType : loggedData.keySet()){ res.put(sensorType,getLogString(loggedData.get(sensorType))); }
        }
        return res;
    }
    /**
     * Format: column count, row count, then all values row by row, separated by spaces. Example:
     * two rows of [t,x,y,z] give "4 2 t1 x1 y1 z1 t2 x2 y2 z2". The column count comes from the
     * first row.
     */
    private String getLogString(ArrayList<double[]> sensorLoggedData){
        if(sensorLoggedData.size() == 0){ return "0 0"; }
        String res = "";
        res += sensorLoggedData.get(0).length + " " + sensorLoggedData.size();
        for(double[] vals : sensorLoggedData){ for(double val : vals){ res += " " + val; } }
        return res;
    }
    /**
     * Checks for rows under the type's lock without draining them.
     */
    public boolean haveLoggedData(int sensorType){
        try {
            if(!loggedData.containsKey(sensorType)){ return false; }
            boolean res = false;
            loggedDataMutex.get(sensorType).acquire();
            res = !loggedData.get(sensorType).isEmpty();
            loggedDataMutex.get(sensorType).release();
            return res;
        } catch(InterruptedException ex){ log("haveLoggedData could not acquire mutex!"); }
        return false;
    }
    /**
     * These return the live arrays. rollPitchYaw, velocity and position are updated in place by
     * later events, while accelerationGlobal is replaced with a new array each event.
     */
    public float[] getRollPitchYaw(){ return rollPitchYaw; }
    public float[] getAccelerationGlobal(){ return accelerationGlobal; }
    public float[] getVelocityGlobal(){ return velocityGlobal; }
    public float[] getPositionGlobal(){ return positionGlobal; }
    public int getSteps(){ return steps; }
    /**
     * Matches the full description from getSensorString and returns the first sensor in list
     * order.
     */
    private Sensor getSensor(String sensorString){
        for(int i=0; i<availableSensors.size(); i++) {
            if (getSensorString(availableSensors.get(i)).equals(sensorString)) return availableSensors.get(i);
        }
        return null;
    }
    /**
     * Returns the first sensor of that type in list order, or null if the device has none.
     */
    private Sensor getSensor(int sensorType){
        for(int i=0; i<availableSensors.size(); i++) {
            if (availableSensors.get(i).getType() == sensorType) return availableSensors.get(i);
        }
        return null;
    }
    /**
     * Human-readable text for the given type; null values or an unlisted type give an empty
     * string. The six-value types read indexes 3 to 5, and the rotation types add a heading only
     * when a fifth value exists.
     */
    public static String getDataString(int type, float[] values) {
        String res = "";
        if (values != null) {
            switch (type) {
                case Sensor.TYPE_ACCELEROMETER:
                    res = "Acceleration (m/s^2): <x,y,z> = \n<" + round(values[0], 6) + ", " + round(values[1], 6) + ", " + round(values[2], 6) + ">";
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    res = "Ambient Temperature (C): \n\t" + round(values[0], 6);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    res = "Angular velocity (rad/s): <x,y,z> = \n<" + round(values[0], 6) + ", " + round(values[1], 6) + ", " + round(values[2], 6) + ">";
                    break;
                case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                    res = "Gyroscope uncalibrated (rad/s): <x,y,z> = \n<" + round(values[0], 6) + ", " + round(values[1], 6) + ", " + round(values[2], 6) + ">";
                    res += "\n\tDrift = <" + round(values[3], 6) + ", " + round(values[4], 6) + ", " + round(values[5], 6) + ">";
                    break;
                case Sensor.TYPE_GRAVITY:
                    res = "Gravity (m/s^2): <x,y,z> = \n<" + round(values[0], 6) + ", " + round(values[1], 6) + ", " + round(values[2], 6) + ">";
                    break;
                case Sensor.TYPE_LIGHT:
                    res = "Ambient Light (lux): \n\t" + round(values[0], 6);
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    res = "Linear Acceleration (m/s^2): <x,y,z> = \n<" + round(values[0], 6) + ", " + round(values[1], 6) + ", " + round(values[2], 6) + ">";
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    res = "Magnetic Field (uT): <x,y,z> = \n<" + round(values[0], 6) + ", " + round(values[1], 6) + ", " + round(values[2], 6) + ">";
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                    res = "Magnetic field uncalibrated (uT): <x,y,z> = \n<" + round(values[0], 6) + ", " + round(values[1], 6) + ", " + round(values[2], 6) + ">";
                    res += "\n\tBias = <" + round(values[3], 6) + ", " + round(values[4], 6) + ", " + round(values[5], 6) + ">";
                    break;
                case Sensor.TYPE_PRESSURE:
                    res = "Pressure (hPa): \n\t" + round(values[0], 6);
                    break;
                case Sensor.TYPE_PROXIMITY:
                    res = "Proximity (cm): \n\t" + round(values[0], 6);
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    res = "Relative Humidity (%): \n\t" + round(values[0], 6);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    res = "Rotation: <x,y,z>*sin(theta/2) = \n<" + round(values[0], 6) + ", " + round(values[1], 6) + ", " + round(values[2], 6) + ">";
                    res += "\n\tcos(theta/2) = " + round(values[3], 6);
                    if(values.length > 4) res += "\n\theading (rad): " + round(values[4], 6);
                    break;
            }
        }
        return res;
    }
    /**
     * Builds a category label from the type ("Unknown" for unlisted types), then appends name,
     * vendor, version, resolution, min delay and power. The result is the key used by
     * getSensor(String) and by the broadcast.
     */
    public static String getSensorString(Sensor sensor) {
        String res = "";
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                res += "Acceleration";
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                res += "Ambient Temperature";
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                res += "Rotation (Game)";
                break;
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                res += "Geomagnetic Rotation";
                break;
            case Sensor.TYPE_GYROSCOPE:
                res += "Gyroscope";
                break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                res += "Gyroscope (uncalibrated)";
                break;
            case Sensor.TYPE_GRAVITY:
                res += "Gravity";
                break;
            case Sensor.TYPE_HEART_RATE:
                res += "Heart rate";
                break;
            case Sensor.TYPE_LIGHT:
                res += "Light";
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                res += "Linear Acceleration";
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                res += "Magnetic field";
                break;
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                res += "Magnetic field (uncalibrated)";
                break;
            case Sensor.TYPE_ORIENTATION:
                res += "Orientation (DEPRECATED)";
                break;
            case Sensor.TYPE_PRESSURE:
                res += "Pressure";
                break;
            case Sensor.TYPE_PROXIMITY:
                res += "Proximity";
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                res += "Relative humidity";
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                res += "Rotation";
                break;
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                res += "Significant Motion";
                break;
            case Sensor.TYPE_STEP_COUNTER:
                res += "Step counter";
                break;
            case Sensor.TYPE_STEP_DETECTOR:
                res += "Step detector";
                break;
            case Sensor.TYPE_TEMPERATURE:
                res += "Temperature";
                break;
            default:
                res += "Unknown";
                break;
        }
        res += ": ";
        res += sensor.getName();
        res += " by ";
        res += sensor.getVendor();
        res += ", version ";
        res += sensor.getVersion();
        res += ", resolution ";
        res += sensor.getResolution();
        res += ", min delay (us) ";
        res += sensor.getMinDelay();
        res += ", power (mA) ";
        res += sensor.getPower();
        return res;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Helper functions">
    public static String round(double in, int d) {
        String inString = String.valueOf((int) in);
        int intDigits = inString.replace("-","").length();
        if(intDigits < d){
            inString = String.valueOf(Math.round(in*Math.pow(10,d-intDigits))/(Math.pow(10,d-intDigits)));
        }
        // Digit count ignores the point and the sign. A value without a point gets ".0" first,
        // then zeros.
        while(inString.replace(".","").replace("-","").length() < d){
            if(inString.indexOf('.') >= 0) inString += "0";
            else inString += ".0";
        }
        if(in >= 0) inString = "+" + inString;
        return inString;
    }
    private void log(String str) { log(str,0); }
    private void log(String str, int indent){
        String indt = "";
        for(int i=0; i<indent; i++) indt += " ";
        // Logs at info level under the "WiFiLog" tag; the indent is repeated after every newline
        // so multi-line messages stay aligned.
        Log.i("WiFiLog","SensorService: " + indt + str.replace("\n","\n" + indt));
    }
    private void showToast(String str){ Toast.makeText(this,str, Toast.LENGTH_SHORT).show(); }
    // </editor-fold>
}
