/*
 * Shows the developer settings screen loaded from the settings_dev resource and adds two custom
 * pickers to it: one for a WiFi network name and one for a set of sensor fields, both stored in
 * the default shared preferences. onStart builds both pickers and then registers three broadcast
 * receivers, which onStop removes again. The scan receiver refills the shared availableAPs list
 * that backs the network picker's adapter, so the dialog's list updates as scans finish. The MAC
 * and IP entries are read-only and show the current WiFi connection, and the IP is refreshed on
 * connectivity changes. The options menu routes to the app's other screens.
 */
package com.example.wifimapping;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.wifimapping.debug.MapDebugger;
import com.example.wifimapping.debug.MotionDebugger;
import com.example.wifimapping.debug.SensorDebugger;
import com.example.wifimapping.debug.WiFiDebugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsDev extends PreferenceActivity {
	/**
	 * Default shared preferences of the app; every value this screen reads or writes goes through
	 * it, so other screens using the same defaults see the changes.
	 */
	private SharedPreferences prefs;

	/**
	 * Target icon size in dp; scaleDrawable converts it to pixels with getPixels before fitting
	 * the check icon on each dialog's done button.
	 */
	public static final int SMALL_ICON_WIDTH = 18;
	public static final int SMALL_ICON_HEIGHT = 25;

	private Context activityContext;

	private Preference chooseSensorFieldsPreference = null;
	private ArrayAdapter<String> sensorFieldsAdapter = null;

	private Preference chooseAPPreference = null;
	/**
	 * Names shown in the network picker. The scan receiver clears and refills this list in place,
	 * and apAdapter wraps this same list object, so replacing the field with a new list would
	 * leave the adapter showing the old one.
	 */
	private ArrayList<String> availableAPs = null;
	private ArrayAdapter<String> apAdapter = null;
	private WifiManager wifiManager;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.layout.settings_dev);
		activityContext = this;

		// Created here, before onStart, so setupAPChooser can hand it to the adapter and the scan
		// receiver always has a list to fill.
		availableAPs = new ArrayList<String>();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Both choosers are set up before the receivers are registered because receiverWifiScan
		// calls notifyDataSetChanged on apAdapter, which setupAPChooser creates.
		setupAPChooser();
		setupSendSensorFieldsChooser();
		
		registerReceiver(receiverWifiScan,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		registerReceiver(receiverWifiState,
				new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		
		registerReceiver(receiverWifiConnected,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Shown as a disabled entry whose summary is the WiFi MAC address, so it can be read but
		// not edited.
		Preference MACPreference = getPreferenceScreen().findPreference(
				getString(R.string.settings_key_editService_MAC));
		MACPreference.setEnabled(false);
		MACPreference.setSummary(wifiManager.getConnectionInfo().getMacAddress());
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Placeholder kept when there is no connection info or the reported address is 0, which is
		// how an unassigned IP appears; otherwise Formatter.formatIpAddress turns the integer into
		// dotted form.
		String ip = "Unknown (check that WiFi is connected)";
		if (wifiInfo != null) {
			int ipAddress = wifiInfo.getIpAddress();
			if (ipAddress != 0) {
				ip = Formatter.formatIpAddress(ipAddress);
			}
		}
		Preference IPPreference = getPreferenceScreen().findPreference(
				getString(R.string.settings_key_editService_IP));
		IPPreference.setEnabled(false);
		IPPreference.setSummary(ip);
	}
	
	@Override
	public void onStop() {
		// Each receiver is unregistered in its own try block, so an IllegalArgumentException from
		// one does not stop the others from being removed.
		try {
			unregisterReceiver(receiverWifiScan);
		} catch (IllegalArgumentException e) {
			// Doesn't matter if it's already unregistered
		}
		try {
			unregisterReceiver(receiverWifiState);
		} catch (IllegalArgumentException e) {
			// Doesn't matter if it's already unregistered
		}
		try {
			unregisterReceiver(receiverWifiConnected);
		} catch (IllegalArgumentException e) {
			// Doesn't matter if it's already unregistered
		}
		
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Developer entries are appended only when the developer mode flag is set; the flag
		// defaults to false when it was never saved.
		if (prefs.getBoolean(
				getString(R.string.settings_key_misc_developerMode), false)) {
			getMenuInflater().inflate(R.menu.menu_dev, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings_dev:
			startActivity(new Intent(SettingsDev.this, SettingsDev.class));
			break;
		case R.id.action_debug_wifi:
			startActivity(new Intent(SettingsDev.this, WiFiDebugger.class));
			break;
		case R.id.action_debug_sensors:
			startActivity(new Intent(SettingsDev.this, SensorDebugger.class));
			break;
		case R.id.action_debug_motion:
			startActivity(new Intent(SettingsDev.this, MotionDebugger.class));
			break;
		case R.id.action_debug_map:
			startActivity(new Intent(SettingsDev.this, MapDebugger.class));
			break;
		case R.id.action_map:
			startActivity(new Intent(SettingsDev.this, Map.class));
			break;
		case R.id.action_settings_accnt:
			startActivity(new Intent(SettingsDev.this, SettingsAccnt.class));
			break;
		case R.id.action_logout:
			// Closes this activity and every activity below it in the same task that shares its
			// affinity.
			finishAffinity();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts a scan if WiFi is on or turning on, wraps availableAPs in a list adapter, and
	 * installs a click handler on the network preference that builds a fresh dialog on each click.
	 * The dialog holds a text field prefilled with the saved name, a done button and the scanned
	 * list. Picking a row copies its name into the field, and only the done button writes to
	 * preferences.
	 */
	@SuppressWarnings("deprecation")
	private void setupAPChooser() {
		
		switch (wifiManager.getWifiState()) {
		case WifiManager.WIFI_STATE_ENABLED:
		case WifiManager.WIFI_STATE_ENABLING:
			wifiManager.startScan();
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			break;
		default:
			break;
		}
		
		// The adapter is made once per onStart and reused by every dialog, so rows added by later
		// scans appear in a dialog that is already open.
		apAdapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_list_item_1, availableAPs);
				
		chooseAPPreference = getPreferenceScreen().findPreference(
				getString(R.string.settings_key_editProvider_AP));
		chooseAPPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				final Dialog apDlg = new Dialog(activityContext);
				apDlg.setTitle(R.string.settings_dlg_editProvider_AP_title);
				
				final ListView apList = new ListView(activityContext);
				apList.setAdapter(apAdapter);
				
				final EditText newAP = new EditText(activityContext);
				newAP.setGravity(Gravity.CENTER);
				// Half the screen width in pixels, using integer math: a 1080-pixel-wide screen
				// gives 540.
				newAP.setMaxWidth(getScreenSize("x") * 1/2);
				// Shows the stored name, or the default string when nothing has been saved yet.
				newAP.setText(
						prefs.getString(
								getString(
										R.string.settings_key_editProvider_AP),
								getString(
										R.string.settings_default_editProvider_AP)));
				newAP.setHint(R.string.settings_dlg_editProvider_AP_hint);
				newAP.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {}
				});
				
				final Button doneButton = new Button(activityContext);
				doneButton.setText(R.string.settings_dlg_editProvider_AP_doneButton);
				
				Drawable addScaled = scaleDrawable(getResources().getDrawable(R.drawable.ic_check), SMALL_ICON_WIDTH, SMALL_ICON_HEIGHT);
				setLeftIcon(doneButton, addScaled);
				
				doneButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String newAPStr = newAP.getText().toString();
						// An empty field saves nothing and keeps the dialog open; commit writes
						// synchronously before the dialog is dismissed.
						if (newAPStr.length() > 0) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(
									getString(
											R.string.settings_key_editProvider_AP),
									newAPStr);
							
							editor.commit();
							apDlg.dismiss();
						}
					}
				});
				
				AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes availableAPs directly because the adapter shows
						// that list in the same order.
						newAP.setText(availableAPs.get(position));
					}
				};
				apList.setOnItemClickListener(onClick);
				
				LinearLayout ll = new LinearLayout(activityContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.CENTER);

				LinearLayout newAPLL = new LinearLayout(activityContext);
				newAPLL.setOrientation(LinearLayout.HORIZONTAL);
				newAPLL.setGravity(Gravity.CENTER);				
				newAPLL.addView(newAP,
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				newAPLL.addView(doneButton,
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				
				ll.addView(newAPLL,
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				ll.addView(apList,
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				
				apDlg.setContentView(ll);
				apDlg.show();
				apDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						
					}
				});
				
				return true;
			}
		});
	}
	
	/**
	 * When WiFi is enabled or being enabled, starts a new scan so the network list fills without
	 * reopening the screen; other states are left alone.
	 */
	private BroadcastReceiver receiverWifiState = new BroadcastReceiver() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				switch (wifiManager.getWifiState()) {
				case WifiManager.WIFI_STATE_ENABLING:
				case WifiManager.WIFI_STATE_ENABLED:
					wifiManager.startScan();
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Rebuilds the network list from the latest scan results: it sorts them by SSID, skips names
	 * that are blank after trimming, and drops repeats. For SSIDs "Lab", "Hall", "Lab" and " ",
	 * the list becomes Hall, Lab.
	 */
	private BroadcastReceiver receiverWifiScan = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				List<ScanResult> wifiList = wifiManager.getScanResults();
				// String.compareTo is case-sensitive, so names starting with uppercase letters
				// sort before lowercase ones.
				Collections.sort(wifiList, new Comparator<ScanResult>() {

					@Override
					public int compare(ScanResult lhs, ScanResult rhs) {
						return lhs.SSID.compareTo(rhs.SSID);
					}
				});

				availableAPs.clear();
				for (ScanResult sr : wifiList) {
					if (sr.SSID.trim().length() > 0) {
						if (!availableAPs.contains(sr.SSID))
							availableAPs.add(sr.SSID);
					}
				}
				// Tells the shared adapter that its list changed, so any open picker dialog
				// redraws.
				apAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * On a connectivity change, refreshes the IP entry's summary with the current WiFi address;
	 * when the address is 0, the summary keeps its previous value.
	 */
	private BroadcastReceiver receiverWifiConnected = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				boolean disconnected = false;
				// A BSSID made only of zeros and colons, such as 00:00:00:00:00:00, sets
				// disconnected; a null BSSID leaves both flags false.
				if (wifiInfo.getBSSID() != null
						&& wifiInfo
								.getBSSID()
								.replace("0", "")
								.replace(":", "")
								.trim()
								.length() == 0) {
					disconnected = true;
				}

				boolean connected = false;
				if (!disconnected) {
					if (wifiInfo != null && wifiInfo.getBSSID() != null)
						connected = true;
				}

				int ipAddress = wifiInfo.getIpAddress();
				if (ipAddress != 0) {
					String ip = Formatter.formatIpAddress(ipAddress);
					Preference IPPreference = getPreferenceScreen().findPreference(
							getString(R.string.settings_key_editService_IP));
					IPPreference.setEnabled(false);
					IPPreference.setSummary(ip);
				}

			}
		}

	};
	
	/**
	 * Builds an adapter over the fixed db_sensor_fields string array and installs a click handler
	 * on the sensor fields preference that opens a multi-choice dialog. Rows whose text matches a
	 * saved entry, ignoring case, start checked. The done button replaces the stored string set
	 * with exactly the checked rows, so clearing every check stores an empty set.
	 */
	private void setupSendSensorFieldsChooser() {
		
		
		sensorFieldsAdapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_list_item_activated_1, getResources().getStringArray(R.array.db_sensor_fields));
		
		chooseSensorFieldsPreference = getPreferenceScreen().findPreference(
				getString(R.string.settings_key_editService_sendSensorFields));
		chooseSensorFieldsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				final Dialog sensorDlg = new Dialog(activityContext);
				sensorDlg.setTitle(R.string.settings_dlg_editService_sensorFields_title);
				
				final ListView sensorList = new ListView(activityContext);
				// Multiple-choice mode lets the list itself track which rows are checked, which
				// the done button later reads with isItemChecked.
				sensorList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				sensorList.setAdapter(sensorFieldsAdapter);
				
				final Button doneButton = new Button(activityContext);
				doneButton.setText(R.string.settings_dlg_editService_sensorFields_doneButton);
				
				Drawable addScaled = scaleDrawable(getResources().getDrawable(R.drawable.ic_check), SMALL_ICON_WIDTH, SMALL_ICON_HEIGHT);
				setLeftIcon(doneButton, addScaled);
				
				doneButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						
							// The checked rows are collected into a new set on every save; row
							// order is not kept because the stored value is a set.
							HashSet<String> newSensors = new HashSet<String>();
							for (int i = 0; i < sensorList.getCount(); i++) {
								if (sensorList.isItemChecked(i))
									newSensors.add((String) sensorList.getItemAtPosition(i));
							}
							SharedPreferences.Editor editor = prefs.edit();
							editor.putStringSet(
									getString(
											R.string.settings_key_editService_sendSensorFields),
									newSensors);
							
							editor.commit();
							sensorDlg.dismiss();
					}
				});
				
				AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
				};
				sensorList.setOnItemClickListener(onClick);
				
				// Read after the adapter is attached so that getCount returns the real row count
				// for the matching loop; the default empty set leaves every row unchecked on first
				// use.
				Set<String> prevSet = prefs.getStringSet(
						getString(R.string.settings_key_editService_sendSensorFields), 
						new HashSet<String>());
				
				for (String adapterStr : prevSet) {
					for (int i = 0; i < sensorList.getCount(); i++) {
						if (((String) sensorList.getItemAtPosition(i)).equalsIgnoreCase(adapterStr))
							sensorList.setItemChecked(i, true);
					}
				}
				
				LinearLayout ll = new LinearLayout(activityContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.CENTER);

				ll.addView(doneButton,
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				
				ll.addView(sensorList,
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				
				sensorDlg.setContentView(ll);
				sensorDlg.show();
				sensorDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						
					}
				});
				
				return true;
			}
		});
	}
	
	/**
	 * Sets the drawable's bounds so it fits a width by height box given in dp, and returns the
	 * same drawable. When both sides exceed the box, the side that overshoots more is fitted. When
	 * one side is too big, that side is fitted. When both are too small, the side that falls short
	 * less is grown to fit. Example at density 2 with a 36 by 50 pixel box: a 48 by 48 icon is too
	 * wide only, so scale is 36/48 = 0.75 and the bounds are 36 by 36. If either side equals its
	 * target exactly, no branch matches and scale stays 1.
	 */
	@SuppressWarnings("deprecation")
	private Drawable scaleDrawable(Drawable ic, int width, int height) {
		float newWidth = getPixels(width);
		float newHeight = getPixels(height);
		float scale = 1;
		
		int curWidth = ic.getIntrinsicWidth();
		int curHeight = ic.getIntrinsicHeight();
		
		// Positive when the width is further from its target than the height; the cast to int
		// makes gaps under one pixel count as 0, which takes the else branches.
		int dimDiff = (int) (Math.abs(curWidth - newWidth) - Math.abs(curHeight - newHeight));
		
		if (curWidth > newWidth && curHeight > newHeight) {
			if (dimDiff > 0) {
				scale = newWidth/curWidth;
			} else {
				scale = newHeight/curHeight;
			}
		} else if (curWidth > newWidth && curHeight < newHeight) {
			scale = newWidth/curWidth;
		} else if (curWidth < newWidth && curHeight > newHeight) {
			scale = newHeight/curHeight;
		} else if (curWidth < newWidth && curHeight < newHeight) {
			if (dimDiff > 0) {
				scale = newHeight/curHeight;
			} else {
				scale = newWidth/curWidth;
			}
		} 

		// Bounds are truncated to whole pixels; setCompoundDrawables draws the icon at these
		// bounds.
		Rect bounds = new Rect(0, 0, (int) (curWidth * scale), (int) (curHeight * scale));
		ic.setBounds(bounds);
		
		return ic;
	}
	
	/**
	 * Converts dp to pixels for this display's density; for example, 18 dp at density 1.5 gives
	 * 27.
	 */
	private float getPixels(int dps) {
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
		return pixels;
	}
	
	/**
	 * Places the icon to the left of the button text. The drawable must already have bounds, which
	 * scaleDrawable sets, and the gap comes from the button_drawablePadding dimension.
	 */
	@SuppressWarnings("deprecation")
	private void setLeftIcon(Button button, Drawable ic) {
		button.setCompoundDrawables(ic, null, null, null);
		button.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.button_drawablePadding));
	}

	/**
	 * Returns the default display's width in pixels for "x" and its height for any other string,
	 * using getSize on API 13 and later and the older getWidth and getHeight below that.
	 */
	private int getScreenSize(String dim) {

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			@SuppressWarnings("deprecation")
			int width = display.getWidth(); // deprecated
			@SuppressWarnings("deprecation")
			int height = display.getHeight(); // deprecated
			size.set(width, height);
		}

		if (dim.equals("x"))
			return size.x;
		else
			return size.y;
	}
}
