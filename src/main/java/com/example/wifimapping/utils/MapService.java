package com.example.wifimapping.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.example.wifimapping.R;
import com.example.wifimapping.debug.CrashReporter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MapService extends Service implements OnSharedPreferenceChangeListener {

	/**
	 * Each action string is also used as the extra key in its own broadcast. STATUS carries a
	 * message, CONNECTION a boolean, MAP_ITEMS the MapItems just fetched, LOG a message with a
	 * LOG_COLOR int.
	 */
	public static final String STATUS = "MapService.STATUS";
	public static final String CONNECTION = "MapService.CONNECTION";
	public static final String NEW_MAP = "MapService.NEW_MAP";
	public static final String MAP_ITEMS = "MapService.MAP_ITEMS";
	public static final String FRIEND_REQUESTS = "MapService.FRIEND_REQUESTS";
	public static final String LOG = "MapService.LOG";
	public static final String LOG_COLOR = "MapService.LOG_COLOR";
	
	private SharedPreferences prefs;
	

	//logging
	private boolean loggingEnabled;
	//whether log messages are also broadcast (thus to LogView)
	private boolean broadcastLogs;
	private String logTagApp;
	private String logTag;
	
	private WifiManager wifiManager;
	private boolean forceConnect;

	
	private int wifiAttemptReconnectInterval = 5000;
	private boolean wifiScanning;
	private List<ScanResult> wifiList;
	private String desiredAP;                       //desired access point
	
	
	private final boolean enableFetchMap = true;
	private final boolean enableFetchUsers = true;
	private final boolean enableFetchPOIs = true;
	private final boolean onlyFetchPositionWithAP = false;
	private int fetchUsersInterval, fetchPOIsInterval;
	private Handler mHandler;
	
	private Runnable fetchUsersRunnable, fetchPOIsRunnable;
	private Thread fetchUsersThread, fetchPOIsThread;
	private boolean fetchPOIsRunnableRunning;
	
	private Bitmap currentMap;
	private String currentMapName;
	private String fetchUserArgs;  //room and map for which to fetch user positions
	private HashMap<String, String> fetchPOIArgs;  //HashMap with filtering args for the POI fetch in DB class
	private int poiWidth, poiHeight;                  //size of POI icons
	private HashMap<String, ArrayList<MapItem>> mapItems;

	//return this when service is bound
	private final IBinder binder = new LocalBinderMapService();
	

	public MapService() {
		logTagApp = "";
		logTag = "MapService: ";
		broadcastLogs = false;
		loggingEnabled = true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * The binder returns the service object directly, so only clients in the same process can use
	 * it.
	 */
	public class LocalBinderMapService extends Binder {
	    public MapService getService() {
	        // Return this instance so clients can call public methods
	        return MapService.this;
	    }
	}


	@Override
	public void onCreate() {
		super.onCreate();

		logTagApp = getString(R.string.log_tag);
		
		DB.setLogTagApp(logTagApp);
		DB.setLoggingEnabled(loggingEnabled);
		log("MapService OnCreate");
		
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		
		wifiScanning = false;
		wifiList = new ArrayList<ScanResult>();
		
		currentMap = null;
		currentMapName = "";
		fetchUserArgs = "";
		fetchPOIArgs = new HashMap<String, String>();
		// Both keys must exist before the fetch threads and the getters read them; they are never
		// removed.
		mapItems = new HashMap<String, ArrayList<MapItem>>();
		mapItems.put("users", new ArrayList<MapItem>());
		mapItems.put("pois", new ArrayList<MapItem>());
		// These stay at -1 until setPOIIconSize is called. The values are passed to DB unchanged.
		poiWidth = -1;	poiHeight = -1;
		
		// The listener is registered before loadPreferences, and both run before the fetch threads
		// start, because those threads read the intervals right away.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		loadPreferences();
		
		/* Threads to fetch map items (user positions, pois...) periodically.
		 * They are started now and stopped when this Service is destroyed.
		 */
		//fetch user positions
		fetchUsersRunnable = new Runnable() {
			public void run() {
				log("Getting user positions");
				Calendar start = Calendar.getInstance();
				try {
					// The list is replaced, not cleared. Maps already returned by getMapItems keep
					// the lists that were stored when they were built.
					mapItems.put("users", DB.getUserLocations(fetchUserArgs, enableFetchMap, onlyFetchPositionWithAP));
					Calendar end = Calendar.getInstance();
					long duration = end.getTimeInMillis() - start.getTimeInMillis();
					log("Successfully fetched "+mapItems.get("users").size()+ " user positions in "+duration+" ms");
					
					//fire off event for any components waiting on these
					Intent intent = new Intent(MAP_ITEMS);
					intent.putParcelableArrayListExtra(MAP_ITEMS, mapItems.get("users"));
					sendBroadcast(intent);
				} catch (MalformedURLException e) {
					logError("MalformedURLException while getting user locations");
				} catch (IOException e) {
					logError("IOException while getting user locations");
				}
				
				//if we have a user position: get map of its room
				if (mapItems.get("users").size() > 0) {
					String newMapName = mapItems.get("users").get(0).getMapName();
					if (! currentMapName.equals(newMapName)) {
						//get new map
						try {
							log("Fetching new map");
							currentMap = DB.getMap(newMapName);
							currentMapName = newMapName;
							
							//fire off event for any components waiting on these
							Intent intent = new Intent(NEW_MAP);
							sendBroadcast(intent);
							log("Successfully fetched map", Color.GREEN);
						} catch (MalformedURLException e) {
							logError("MalformedURLException fetching map "+newMapName);
						} catch (IOException e) {
							logError("IOException fetching map "+newMapName);
						}
					}
				}
				
			}
		};
		fetchUsersThread = new Thread() {
        	public void run() {
        		while (true) {
        			try {
	        			boolean shouldFetch = true;
	        			
	        			if (shouldFetch) {
	        				long start = Calendar.getInstance().getTimeInMillis();
	        				fetchUsersRunnable.run();

		        			long end = Calendar.getInstance().getTimeInMillis();
		        			
		        			// The cycle keeps a fixed start-to-start period. With an interval of
		        			// 5000 ms and a fetch of 1200 ms the thread sleeps 3800 ms; a fetch of
		        			// 6000 ms sleeps only 10 ms, so the next fetch starts at once.
		        			if (end-start > fetchUsersInterval) sleep(10);  //if fetch takes longer than interval, wait a bit
		        			else sleep(fetchUsersInterval-(end-start));  //wait remaining time
	        			} else {
	        				//wait a bit longer if we have no access point
	        				log("Fetch user thread: shouldn't fetch, waiting "+onlyFetchPositionWithAP+" "+isAPConnected(), Color.YELLOW);
		        			sleep(2000);
	        			}
        			} catch (InterruptedException e) {
        				logError("FetchUsersThread interrupted");
        				return;
        			}
        		}
        	}
        };
        fetchUsersThread.start();
        
        //fetch POI positions
		fetchPOIsRunnableRunning = false;
		fetchPOIsRunnable = new Runnable() {
			// Synchronized so that two fetches never overlap, whichever thread starts them.
			public synchronized void run() {
				// This flag is read by the periodic POI loop and by setFetchPOIArgs to avoid
				// starting a second fetch.
				fetchPOIsRunnableRunning = true;
				
				log("Getting POI positions");
				Calendar start = Calendar.getInstance();
				try {
					mapItems.put("pois", DB.getPOILocations(fetchPOIArgs, enableFetchMap, poiWidth, poiHeight));
					Calendar end = Calendar.getInstance();
					long duration = end.getTimeInMillis() - start.getTimeInMillis();
					log("Successfully fetched "+mapItems.get("pois").size()+ " POI positions in "+duration+" ms");
					
					//fire off event for any components waiting on these
					Intent intent = new Intent(MAP_ITEMS);
					intent.putParcelableArrayListExtra(MAP_ITEMS, mapItems.get("pois"));
					sendBroadcast(intent);
				} catch (MalformedURLException e) {
					logError("MalformedURLException while getting POI locations");
				} catch (IOException e) {
					logError("IOException while getting POI locations");
				}
				
				fetchPOIsRunnableRunning = false;
			}
		};
		fetchPOIsThread = new Thread() {
        	public void run() {
        		try {
	        		while (true) {
	        			// With onlyFetchPositionWithAP false this is always true, so POIs are
	        			// fetched with or without the AP.
	        			boolean shouldFetch = isAPConnected() || ! onlyFetchPositionWithAP;
	        			
	        			if (shouldFetch) {
	        				long start = Calendar.getInstance().getTimeInMillis();
	        				// When the one-shot fetch started by setFetchPOIArgs is still running,
	        				// this cycle skips its fetch but still sleeps. That way two POI
	        				// fetches never run from this loop at the same time.
	        				if (! fetchPOIsRunnableRunning) fetchPOIsRunnable.run();
		        			long end = Calendar.getInstance().getTimeInMillis();
		        			
		        			if (end-start > fetchPOIsInterval) sleep(10);  //if fetch takes longer than interval, wait a bit
		        			else sleep(fetchPOIsInterval-(end-start));  //wait remaining time
	        			} else {
	        				//wait a bit longer if we have no access point
	        				log("Fetch POI thread: shouldn't fetch, waiting "+onlyFetchPositionWithAP+" "+isAPConnected(), Color.YELLOW);
		        			sleep(2000);
	        			}
	        		}
        		} catch (InterruptedException e) {
        			logError("FetchPOIsThread interrupted");
        			return;
        		}
        	}
        };
        fetchPOIsThread.start();

		//register broadcast receivers
		registerReceiver(receiverWifiScan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(receiverWifiState, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		registerReceiver(receiverWifiConnected, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// This runs last, after the receivers are registered, so the scan or state broadcast it
		// causes is received.
		updateConnection();
	}

	@Override
	public void onDestroy() {
		log("Destroy", Color.RED);
		
		// Each receiver is unregistered separately, so one that was never registered does not stop
		// the others.
		try {
			unregisterReceiver(receiverWifiScan);
		} catch (IllegalArgumentException e) {
			//receiver not registered => nothing to do here
		}
		try {
			unregisterReceiver(receiverWifiState);
		} catch (IllegalArgumentException e) {
			//receiver not registered => nothing to do here
		}
		try {
			unregisterReceiver(receiverWifiConnected);
		} catch (IllegalArgumentException e) {
			//receiver not registered => nothing to do here
		}
		
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		// Each loop keeps interrupting until the thread has ended, so onDestroy blocks until both
		// fetch loops have returned through their InterruptedException handlers. Only an interrupt
		// that lands during sleep ends a loop; one that lands during a fetch is lost, and the next
		// pass sends another.
		while (fetchUsersThread.isAlive()) {
			fetchUsersThread.interrupt();
		}
		
		while (fetchPOIsThread.isAlive()) {
			fetchPOIsThread.interrupt();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		if (key.equals(getString(R.string.settings_key_editProvider_AP))) {
			desiredAP = sharedPrefs.getString(key, desiredAP);
		}
		if (key.equals(getString(R.string.settings_key_editService_forceConnect))) {
			forceConnect = sharedPrefs.getBoolean(key, forceConnect);
		}
		if (key.equals(getString(R.string.settings_key_editService_logging))) {
			loggingEnabled = sharedPrefs.getBoolean(key, loggingEnabled);
			DB.setLoggingEnabled(loggingEnabled);
		}
		if (key.equals(getString(R.string.settings_key_editService_fetchUsersInterval))) {
			String fetchUsersIntervalStr = sharedPrefs.getString(key, "");
			try {
				// A value that is not a number keeps the previous interval.
				fetchUsersInterval = Integer.parseInt(fetchUsersIntervalStr);
			} catch (NumberFormatException e) {
				//do nothing, keep the previous value
			}
		}
		if (key.equals(getString(R.string.settings_key_editService_fetchPOIsInterval))) {
			String fetchPOIsIntervalStr = sharedPrefs.getString(key, "");
			try {
				fetchPOIsInterval = Integer.parseInt(fetchPOIsIntervalStr);
			} catch (NumberFormatException e) {
				//do nothing, keep the previous value
			}
		}
		if (key.equals(getString(R.string.settings_key_profile_username))) {
			String username = sharedPrefs.getString(key, "");
			DB.setUsername(username);
		}
		if (key.equals(getString(R.string.settings_key_profile_password))) {
			String password = sharedPrefs.getString(key, "");
			DB.setPassword(password);
		}

		// This runs for every changed key, so editing any setting can trigger a wifi enable or
		// scan.
		updateConnection();
	}
	
	
	/*************** Private methods *********************/
	private void loadPreferences() {
		desiredAP = prefs.getString(getString(R.string.settings_key_editProvider_AP), getString(R.string.settings_default_editProvider_AP));
		forceConnect = prefs.getBoolean(getString(R.string.settings_key_editService_forceConnect), Boolean.parseBoolean(getString(R.string.settings_default_editService_forceConnect)));
		loggingEnabled = prefs.getBoolean(getString(R.string.settings_key_editService_logging), Boolean.parseBoolean(getString(R.string.settings_default_editService_logging)));
		DB.setLoggingEnabled(loggingEnabled);
		// A stored interval that is not a number gives the default interval.
		try {
			fetchUsersInterval = Integer.parseInt(prefs.getString(getString(R.string.settings_key_editService_fetchUsersInterval), getString(R.string.settings_default_editService_fetchUsersInterval)));
		} catch (NumberFormatException e) {
			fetchUsersInterval = Integer.parseInt(getString(R.string.settings_default_editService_fetchUsersInterval));
		}
		try {
			fetchPOIsInterval = Integer.parseInt(prefs.getString(getString(R.string.settings_key_editService_fetchPOIsInterval), getString(R.string.settings_default_editService_fetchPOIsInterval)));
		} catch (NumberFormatException e) {
			fetchPOIsInterval = Integer.parseInt(getString(R.string.settings_default_editService_fetchPOIsInterval));
		}
		
		String username = prefs.getString(getString(R.string.settings_key_profile_username), "");
		String password = prefs.getString(getString(R.string.settings_key_profile_password), "");
		DB.setUser(username, password);
	}
	
	/**
	 * Tries to connect to the AP set as desired in shared preferences
	 */
	private void updateConnection() {
		// Nothing happens unless forceConnect is set. If wifi is off, it is only enabled here. The
		// scan then starts from receiverWifiState once the state changes to enabled.
		if (forceConnect) {
			if (! isWifiEnabled()) {
				enableWifi();
			} else if (! isAPConnected()) {
				startWifiScan();
			}
		}
	}
	
	/**
	 * Starts Wifi scan if there isn't one already running.
	 */
	private void startWifiScan() {
		// This flag blocks overlapping scans. It is set only when startScan is accepted and
		// cleared only in receiverWifiScan.
		if (! wifiScanning) {
			newStatus("Scanning for wifi networks...");
			
			if (wifiManager.startScan()) {
				wifiScanning = true;
			}
		}
	}
	
	private boolean isAPConnected() {
		boolean connected = false;
		
		if (isWifiEnabled()) {
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			
			// Connected means only that the current SSID equals desiredAP. Wifi must also be fully
			// enabled.
			if (isSameSSID(connectionInfo.getSSID(), desiredAP)) connected = true;
		}
		
		return connected;
	}

	private boolean isWifiEnabled() {
		boolean wifiEnabled = false;
		
		switch (wifiManager.getWifiState()) {
		case WifiManager.WIFI_STATE_DISABLED:
			wifiEnabled = false;
			break;
		// Only the ENABLED state counts as available.
		case WifiManager.WIFI_STATE_ENABLED:
			wifiEnabled = true;
			break;
		default:
			//wifi is disabling, unknown or enabling => wifi is currently not available
			wifiEnabled = false;
			break;
		}
		
		return wifiEnabled;
	}

	private void enableWifi() {
		wifiManager.setWifiEnabled(true);
	}

	private String getMacAddress() {
		//get MAC address of Wifi device
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		return connectionInfo.getMacAddress();
	}
	
	private void setConnectionStatus() {

		if (isAPConnected()) {
			newStatus("Connected to location provider ("+desiredAP+")");
		} else {
			newStatus("Not connected to location provider ("+desiredAP+")");
		}
	}
	
	
	
	/** PUBLIC METHODS */
	public Bitmap getMap() {
		return currentMap;
	}
	
	/**
	 * Only the outer map is new. The lists are shared with the fetch threads until they replace
	 * them.
	 */
	public HashMap<String, ArrayList<MapItem>> getMapItems() {
		//get brand new HashMap with references to mapItems ArrayLists
		HashMap<String, ArrayList<MapItem>> map = new HashMap<String, ArrayList<MapItem>>();
		map.put("users", mapItems.get("users"));
		map.put("pois", mapItems.get("pois"));
		
		return map;
	}
	
	/**
	 * Returns a list of user names for current user positions.
	 */
	public ArrayList<String> getUserList() {
		ArrayList<String> res = new ArrayList<String>();
		
		for (MapItem i : mapItems.get("users")) {
			res.add(i.getLabel());
		}
		
		return res;
	}
	
	/**
	 * Returns a list of POI data:
	 * type => category => [corresponding POI names]
	 */
	public HashMap<String, HashMap<String, ArrayList<String>>> getPOIList() {
		HashMap<String, HashMap<String, ArrayList<String>>> res = new HashMap<String, HashMap<String, ArrayList<String>>>();
		
		for (MapItem i : mapItems.get("pois")) {
			String type = i.getType();
			ArrayList<String> categories = i.getCategory();
			
			if (! res.containsKey(type)) res.put(type, new HashMap<String, ArrayList<String>>());
			
			for (String category : categories) {
				if (! res.get(type).containsKey(category)) res.get(type).put(category, new ArrayList<String>());
				
				res.get(type).get(category).add(i.getLabel());
			}
		}
		
		return res;
	}
	
	public void addPOI() {
	}
	
	/**
	 * Set String of arguments describing which user positions to fetch.
	 */
	public void setFetchUserArgs(String newFetchUserArgs) {
		fetchUserArgs = newFetchUserArgs;
	}
	
	public void setFetchPOIArgs(HashMap<String, String> newFetchPOIArgs) {
		fetchPOIArgs = newFetchPOIArgs;
		//fetch POIs with the new args once the running fetch is done
		new Thread() {
			public void run() {
				try {
					while (fetchPOIsRunnableRunning) sleep(25);
					fetchPOIsRunnable.run();
				} catch (InterruptedException e) {
					
				}
			}
		}.start();
	}
	
	/**
	 * Set maximum size of POI icons to be fetched.
	 */
	public void setPOIIconSize(int width, int height) {
		poiWidth = width;	poiHeight = height;
	}
	
	/**
	 * Returns null when the download fails; callers must handle that.
	 */
	public Bitmap getIcon(String iconName, int width, int height) {
		Bitmap icon = null;
		
		try {
			icon = DB.getIcon(iconName, width, height);
		} catch (MalformedURLException e) {
			log("MalformedURLException fetching icon "+iconName);
		} catch (IOException e) {
			log("IOException fetching icon "+iconName);
		}
		
		return icon;
	}
	
	public Bitmap getIconPOIButton(int width, int height) {
		return getIcon("icon_poi_new_button.png", width, height);
	}
	
	public Bitmap getIconNavigationButton(int width, int height) {
		return getIcon("icon_navigation_button.png", width, height);
	}
	
	public Bitmap getIconMyPosition(int width, int height) {
		return getIcon("icon_default_pos_mine.png", width, height);
	}
	
	public Bitmap getIconUserPosition(int width, int height) {
		return getIcon("icon_default_pos_other.png", width, height);
	}
	
	public Bitmap getIconPOIDefault(int width, int height) {
		return getIcon("icon_default_poi.png", width, height);
	}
	
	public Bitmap getIconUserDefault(int width, int height) {
		return getIcon("icon_default_user.png", width, height);
	}
	
	public Bitmap getIconSelectionDefault(int width, int height) {
		return getIcon("icon_default_selection.png", width, height);
	}
	
	public Bitmap getIconNavigationDestinationDefault(int width, int height) {
		return getIcon("icon_default_navigation_destination.png", width, height);
	}
	
	
	private void newStatus(String statusMessage) {
		Intent intent = new Intent(STATUS);
		intent.putExtra(STATUS, statusMessage);
		sendBroadcast(intent);
	}
	
	private void newConnectionBroadcast() {
		Intent intent = new Intent(CONNECTION);
		intent.putExtra(CONNECTION, isAPConnected());
		sendBroadcast(intent);
	}
	
	/**
	 * Compare SSIDs while ignoring leading and following whitespace and quotes (") around "AP".
	 * All comparisons with these values within the app (MapService) should be done through this method.
	 */
	private boolean isSameSSID(String ap1, String ap2) {
		boolean isSame = false;
		
		if (ap1 != null && ap2 != null && ap1.length() != 0 && ap2.length() != 0) {
			ap1 = ap1.replace("\"", "");
			ap2 = ap2.replace("\"", "");
			ap1 = ap1.trim();
			ap2 = ap2.trim();
			isSame = ap1.equals(ap2);
		}
		
		return isSame;
	}
	
	
	public void setBroadcastLogs(boolean newVal) {
		this.broadcastLogs = newVal;
	}
	
	public boolean getLoggingEnabled() {
		return loggingEnabled;
	}
	
	/**
	 * The color picks the Log level: RED is error, YELLOW warn, GREEN info, BLUE debug, anything
	 * else verbose. loggingEnabled gates only Logcat. CrashReporter and the LOG broadcast do not
	 * depend on it.
	 */
	private void log(String message, int color) {
		if (loggingEnabled) {
			switch (color) {
			case Color.RED:
				Log.e(logTagApp, logTag+message);
				break;
			case Color.YELLOW:
				Log.w(logTagApp, logTag+message);
				break;
			case Color.GREEN:
				Log.i(logTagApp, logTag+message);
				break;
			case Color.BLUE:
				Log.d(logTagApp, logTag+message);
				break;
			default:
				Log.v(logTagApp, logTag+message);
				break;
			}
		}
		CrashReporter.addLog(logTag+message);  //always log to CrashReporter
		
		if (broadcastLogs) {
			Intent intent = new Intent(LOG);
			intent.putExtra(LOG, message);
			intent.putExtra(LOG_COLOR, color);
			sendBroadcast(intent);
		}
	}
	
	private void log(String message) {
		log(message, Color.BLACK);  //black is default log color
	}
	
	private void logError(String message) {
		log(message, Color.RED);
	}
	
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	
	
	
	/********************************* BROADCASTRECEIVERS ******************************************/
	private BroadcastReceiver receiverWifiState = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) return;
			
			//wifi status changed? => update connections
			updateConnection();
			setConnectionStatus();
			newConnectionBroadcast();
		}	
	};
	
	private BroadcastReceiver receiverWifiConnected = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;
			
			//wifi connected? => update connections
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			boolean empty = false;
			//check if BSSID is empty (only zeros)
			if (connectionInfo.getBSSID() != null && connectionInfo.getBSSID().replace("0", "").replace(":", "").trim().length() == 0) {
				empty = true;
			}
			
			if (! empty) {
				if (isAPConnected()) log("Connected to desired AP ("+desiredAP+") (in connection receiver)", Color.GREEN);
				else log("Not connected to desired AP ("+desiredAP+")", Color.YELLOW);
				
				updateConnection();
				setConnectionStatus();
				newConnectionBroadcast();
			}
		}
		
	};

	private BroadcastReceiver receiverWifiScan = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) return;
			
			// The flag is cleared on any scan result, so a later startWifiScan can run again.
			wifiScanning = false;
			wifiList = wifiManager.getScanResults();
			
			setConnectionStatus();
			
			if (isAPConnected()) {
				//connected to desired AP => nothing to do; simply log success
				log("Connected to desired AP (" + desiredAP + ") (in scan results)");
				updateConnection();
			} else {
				if (forceConnect) {
					boolean foundDesiredAP = false;
					
					//connect to desired AP if possible, else try again soon
					for (int i=0; i<wifiList.size() && ! foundDesiredAP; i++) {
						ScanResult result = wifiList.get(i);
	
						if (isSameSSID(result.SSID, desiredAP)) {
							foundDesiredAP = true;  //stop searching
							log("Found desired AP "+desiredAP, Color.BLUE);
	
							newStatus("Connecting to map provider ("+desiredAP+")");
							
							WifiConfiguration conf = new WifiConfiguration();
							// WifiConfiguration expects a quoted SSID. KeyMgmt.NONE registers the
							// AP as an open network.
							conf.SSID = "\"" + result.SSID + "\"";
							conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							wifiManager.addNetwork(conf);
							
							//connect
							List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
							// addNetwork can leave several entries for the same SSID. The first
							// configured entry that matches is used. enableNetwork with true
							// disables the other networks so the device switches to this one.
							for (WifiConfiguration current_conf : list) {
								if (current_conf.SSID != null && isSameSSID(current_conf.SSID, result.SSID)) {
									wifiManager.disconnect();
									wifiManager.enableNetwork(current_conf.networkId, true);
									
									break;
								}
							}
						}
					}
					
					if (! foundDesiredAP) {
						//desired AP not in list of scan results
						//wait a bit, then scan again
						log("Desired AP "+desiredAP+" not found, trying again soon", Color.YELLOW);
						newStatus("Map provider ("+desiredAP+") not found");
						
						// The scan receiver runs on the main thread, so this Handler posts there.
						// After 5000 ms updateConnection scans again, but only if forceConnect is
						// still set and the AP is still not connected.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								updateConnection();
							}
						}, wifiAttemptReconnectInterval);
					}
				}
			}
		}
	};
	
}
