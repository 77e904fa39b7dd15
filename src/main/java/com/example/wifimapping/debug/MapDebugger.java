/*
 * Shows a scrolling debug log of a map service's activity. onStart registers one receiver for each
 * of the service's map, item-position, status, connection and log broadcasts, then starts the
 * service and binds to it; the binding callback stores the service and sets the connected flag,
 * and onStop undoes all of this. Messages from the activity itself go through log, which writes to
 * logcat at a level chosen by colour and then appends a row through addToLogLV. Log lines
 * broadcast by the service skip logcat and go straight to addToLogLV. The list holds at most
 * MAX_LOGS rows and follows new rows while the scroll-lock toggle is on.
 */
package com.example.wifimapping.debug;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.wifimapping.Map;
import com.example.wifimapping.R;
import com.example.wifimapping.SettingsAccnt;
import com.example.wifimapping.SettingsDev;
import com.example.wifimapping.utils.MapItem;
import com.example.wifimapping.utils.MapService;

import java.util.ArrayList;

public class MapDebugger extends ActionBarActivity{
	
	/***********************************
	 * Constants
	 */
	private final int MAX_LOGS = 500;
	
	
	/***********************************
	 * UI Elements
	 */
	private TextView status;
	/**
	 * One TextView per row, oldest first; addToLogLV caps it at MAX_LOGS rows and clearLog empties
	 * it.
	 */
	private LinearLayout logLL;
	private ScrollView logSV;
	/**
	 * While checked, addToLogLV scrolls logSV to the bottom after each new row so the newest entry
	 * stays in view.
	 */
	private ToggleButton scrollLock;
	
	
	/***********************************
	 * Variables
	 */
	private String logTagApp = "";
	/**
	 * Prefix put before every logcat message written by log, under the tag logTagApp that onCreate
	 * reads from a string resource.
	 */
	private String logTag = "MapScreen: ";
	
	//Booleans
	private boolean mapServiceConnected;
	
	//Objects
	private MapService mapService;
	

	
	
	/*****************************************************
	 * Broadcast Receivers
	 *****************************************************/
	
	//MapService: New Map Image
	private BroadcastReceiver receiverMap = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// Only reports that a map arrived; the image itself is not read from the intent here.
			if (action.equals("MapService.NEW_MAP")){
				log("Received Map Image", Color.GREEN);
			}//if
		}//onReceive
	};//BroadcastReceiver
	
	//MapService: New Map Item Positions
	private BroadcastReceiver receiverPositions = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (action.equals("MapService.MAP_ITEMS")){
				// The items travel as a parcelable list under the same key as the action; only
				// their count is shown.
				ArrayList<MapItem> items = intent.getParcelableArrayListExtra("MapService.MAP_ITEMS");
				log("Received Positions for " + items.size() + " items", Color.GREEN);
			}//if
		}//onReceive
	};//BroadcastReceiver
	
	//MapService: Status
	private BroadcastReceiver receiverStatus = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (action.equals("MapService.STATUS")){
				String statusStr = intent.getStringExtra("MapService.STATUS");
				// Replaces the status line instead of adding a log row.
				updateStatus(statusStr);
			}//if
		}//onReceive
	};//BroadcastReceiver
	
	//MapService: Log
	private BroadcastReceiver receiverLog = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (action.equals("MapService.LOG")){
				String logStr = intent.getStringExtra("MapService.LOG");
				// Black is used when the sender gave no colour, and addToLogLV shows it unchanged.
				int color = intent.getIntExtra("MapService.LOG_COLOR", Color.BLACK);
				// Goes to addToLogLV rather than log, so these rows are shown on screen but not
				// written to logcat by this activity.
				addToLogLV(logStr, color);
			}//if
		}//onReceive
	};//BroadcastReceiver
	
	//MapService: Connection
	private BroadcastReceiver receiverConnection = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (action.equals("MapService.CONNECTION")){
				
			}//if
		}//onReceive
	};//BroadcastReceiver
	
	
	
	/********************************************************
	 *	Service Connections 
	 ********************************************************/
	private ServiceConnection mapServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service){
			//We've bound to LocalService, cast the IBinder and get LocalService instance
			MapService.LocalBinderMapService binder = (MapService.LocalBinderMapService) service;
			// The cast works only when the service hands back its local binder in the same
			// process; from here on mapService can be called directly.
			mapService = binder.getService();
			mapServiceConnected = true;
			
			log("Connected to mapService",Color.GREEN);
			updateStatus("Connected to Map Service, waiting for updates");
			
			// Checks whether the service already holds a map image, so a map produced before
			// binding is still reported.
			Bitmap newMap = mapService.getMap();
			if (newMap != null)
				log("Map image is already known", Color.GREEN);
			
			mapService.setBroadcastLogs(true);
			
		}//onServiceConnected
		@Override
		public void onServiceDisconnected(ComponentName className){
			log("Disconnected from mapService",Color.YELLOW);
			// mapService keeps its reference; onStart binds again because this flag is false.
			mapServiceConnected = false;
		}//onServiceDisconnected
	};//mapServiceConnection
	
	
	/******************************************************
	 * Activity Life Cycle 
	 ******************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_debugger);
		logTagApp = getString(R.string.log_tag);
		
		//1) Instantiate UI Elements
		status = (TextView) findViewById(R.id.map_debug_tv_status);
		logLL = (LinearLayout) findViewById(R.id.map_debug_ll);
		scrollLock = (ToggleButton) findViewById(R.id.map_debug_button_scrollLock);
		// All views are looked up here, before onStart can deliver any broadcast or binding
		// callback that writes to them.
		logSV = (ScrollView) findViewById(R.id.map_debug_sv);
	}// onCreate
	
	@Override
	public void onStart(){
		super.onStart();
		//Register intent receivers
		registerReceiver(receiverMap, new IntentFilter("MapService.NEW_MAP"));
		// Each receiver gets its own filter with a single action, which matches the single action
		// string each onReceive checks; onStop unregisters them all.
		registerReceiver(receiverPositions, new IntentFilter("MapService.MAP_ITEMS"));
		registerReceiver(receiverStatus, new IntentFilter("MapService.STATUS"));
		registerReceiver(receiverConnection, new IntentFilter("MapService.CONNECTION"));
		registerReceiver(receiverLog, new IntentFilter("MapService.LOG"));
		
		//start service
		Intent startIntentMapService = new Intent(this, MapService.class);
		startService(startIntentMapService);
		
		//bind to service
		if (mapService != null && mapServiceConnected){
			mapService.setBroadcastLogs(true);
		}else{
			// Cleared before binding so the flag stays false until onServiceConnected sets it.
			mapServiceConnected = false;
			log("Binding to mapService",Color.YELLOW);
			updateStatus("Connecting to Map Service...");
			Intent intentMapService = new Intent(this, MapService.class);
			// BIND_AUTO_CREATE creates the service if needed; the result arrives later in
			// mapServiceConnection, so mapService is still null right after this call.
			bindService(intentMapService, mapServiceConnection, Context.BIND_AUTO_CREATE);
		}//if/else
	}//onStart
	@Override
	public void onResume() {
		super.onResume();
	}// onResume
	@Override
	public void onDestroy(){
		super.onDestroy();
	}// onDestroy
	@Override
	public void onStop(){
		//stop and unbind service
		Intent stopIntentMapService = new Intent(this,MapService.class);
		// A service that is both started and bound is destroyed only once it is stopped and all
		// bindings are released, so stopService alone is not enough and unbindService follows.
		stopService(stopIntentMapService);
		// Also releases a binding whose callback has not arrived yet, or whose service disconnected
		try{unbindService(mapServiceConnection);}catch(IllegalArgumentException e){}
		mapServiceConnected = false;
		// Clearing both makes the next onStart take the binding branch.
		mapService = null;
		//unregister intent receivers
		try{unregisterReceiver(receiverMap);}catch(IllegalArgumentException e){}
		try{unregisterReceiver(receiverPositions);}catch(IllegalArgumentException e){}
		try{unregisterReceiver(receiverStatus);}catch(IllegalArgumentException e){}
		try{unregisterReceiver(receiverConnection);}catch(IllegalArgumentException e){}
		try{unregisterReceiver(receiverLog);}catch(IllegalArgumentException e){}
		super.onStop();
	}// onStop
	@Override
	public void onPause() {
		super.onPause();
	}// onPause
	
	
	
	/******************************************************
	 * Action Bar 
	 ******************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The developer-mode preference is read each time the menu is built; when true the
		// developer items are added after the main menu.
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.settings_key_misc_developerMode), false)){
			getMenuInflater().inflate(R.menu.menu_dev, menu);
		}//if
		return true;
	}//onCreateOptionsMenu
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch(item.getItemId()){
		// Each case opens the matching screen; this class is among them under action_debug_map.
		case R.id.action_settings_dev:
			Intent intentSettingsDev = new Intent(MapDebugger.this, SettingsDev.class);
			MapDebugger.this.startActivity(intentSettingsDev);
			break;
		case R.id.action_debug_wifi:
			Intent intentWiFiDebugger = new Intent(MapDebugger.this, WiFiDebugger.class);
			MapDebugger.this.startActivity(intentWiFiDebugger);
			break;
		case R.id.action_debug_sensors:
			Intent intentSensorDebugger = new Intent(MapDebugger.this, SensorDebugger.class);
			MapDebugger.this.startActivity(intentSensorDebugger);
			break;
		case R.id.action_debug_motion:
			Intent intentMotionDebugger = new Intent(MapDebugger.this, MotionDebugger.class);
			MapDebugger.this.startActivity(intentMotionDebugger);
			break;
		case R.id.action_debug_map:
			Intent intentMapDebugger = new Intent(MapDebugger.this, MapDebugger.class);
			MapDebugger.this.startActivity(intentMapDebugger);
			break;
		case R.id.action_map:
			Intent intentMap = new Intent(MapDebugger.this, Map.class);
			MapDebugger.this.startActivity(intentMap);
			break;
		case R.id.action_settings_accnt:
			Intent intentSettingsAccnt = new Intent(MapDebugger.this, SettingsAccnt.class);
			MapDebugger.this.startActivity(intentSettingsAccnt);
			break;
		default:
			break;
		}//switch
		// Every item, matched or not, still goes to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}//onOptionsItemSelected
	
	
	/*******************************************************	
	 * UI Elements 
	 *******************************************************/
	
	//Update Positions
	private void updatePositions(){
		return;
	}//updatePositions
	
	//Update Map Image
	private void updateMap(Bitmap newMap){
		return;
	}//updateMap
	
	//Status
	private void updateStatus(String message){
		status.setText(message);
		return;
	}//updateStatus
	
	//Add to Log List View
	private void addToLogLV(String message, int level){
		TextView newTV = new TextView(this);
		newTV.setText(message);
		//Yellow is hard to read, show it as orange
		if (level == Color.YELLOW)
			newTV.setTextColor(0xFFEE7700);
		else
			newTV.setTextColor(level);
		// Once 500 rows are shown the oldest (index 0) is removed first, so the count stays at
		// 500; e.g. the 501st message pushes out the first.
		if (logLL.getChildCount() >= MAX_LOGS)
			logLL.removeViewAt(0);
		logLL.addView(newTV);
		if (scrollLock.isChecked())
			logSV.fullScroll(ScrollView.FOCUS_DOWN);
	}//addToLogLV
	
	//Clear Log List View 
	public void clearLog(View view){
		// Public and taking a single View, the form Android uses for click handlers named in a
		// layout; removes every row at once.
		logLL.removeAllViews();
		return;
	}//clearLog
	
	//Log
	private void log(String message,int color){
		// Color constants are compile-time ints, so they can be switch labels: green maps to info,
		// yellow to warn, red to error, blue to debug, and any other colour, black included, to
		// verbose.
		switch(color){
		case Color.GREEN:
			Log.i(logTagApp,logTag+message);
			break;
		case Color.YELLOW:
			Log.w(logTagApp,logTag+message);
			break;
		case Color.RED:
			Log.e(logTagApp,logTag+message);
			break;
		case Color.BLUE:
			Log.d(logTagApp,logTag+message);
			break;
		default:
			Log.v(logTagApp,logTag+message);
			break;
		}
		// Every call also appends the message to the on-screen list in the same colour, after the
		// logcat write.
		addToLogLV(message, color);
	}//log
	private void log(String message){
		log(message, Color.BLACK);
	}//log
	private void logError(String message) {
		log(message, Color.RED);
	}//logError

	//Alerts
	private void showToast(String message){Toast.makeText(this, message, Toast.LENGTH_SHORT).show();}
	
	//Screen Size details
	@SuppressLint("NewApi")
	private int getScreenSize(String dim){
		// The size is in pixels; @SuppressLint silences the API-level warning for Display.getSize.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Only "x", in any case, selects the width; any other string, such as "y", returns the
		// height.
		if (dim.equalsIgnoreCase("x"))
			return size.x;
		else
			return size.y;
	}//getScreenSize
	
	//Return size of String (px) for given axis
	private int getStringSize(String text, Paint paint, String dim){
		Rect bound = new Rect();
		// The bounds cover the whole string, from index 0 to its length.
		paint.getTextBounds(text, 0, text.length(), bound);
		int heightText = bound.height();
		int widthText = bound.width();
		// As in getScreenSize, "x" picks the width and anything else the height.
		if (dim.equalsIgnoreCase("x"))
			return widthText;
		else
			return heightText;
	}//getStringSize
	
	//Return the largest text size (px) that can fit the String in the given width
	private int getTextSizeForWidth(String str, int width, Paint paint){
		//measure text until it will fill the width
		int size = 0;
		// Grows the size by 1 px per pass and stops at the first size whose measured width reaches
		// width, so the result can be a step wider than width; e.g. if size 11 measures 98 px and
		// 12 measures 104 px for width 100, 12 is returned. The loop runs at least once, so a
		// width of 0 or less gives 1, and the paint is left at the returned size.
		do {
			size++;
			paint.setTextSize(size);
		} while(paint.measureText(str) < width);
		return size;
	}//getTextSizeForWidth

}//EOF
