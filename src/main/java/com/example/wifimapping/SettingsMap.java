/*
 * Shows the map settings screen loaded from the settings_map resource, backed by the app's default
 * shared preferences. The options menu has the same entries and routes as the developer settings
 * screen, and developer items are added only when developer mode is on. The lifecycle overrides
 * just pass through to the superclass, and the icon scaling, pixel conversion and screen size
 * helpers work the same way as in SettingsDev.
 */
package com.example.wifimapping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.example.wifimapping.debug.MapDebugger;
import com.example.wifimapping.debug.MotionDebugger;
import com.example.wifimapping.debug.SensorDebugger;
import com.example.wifimapping.debug.WiFiDebugger;

public class SettingsMap extends PreferenceActivity {
	/**
	 * Read only by onCreateOptionsMenu to check the developer mode flag.
	 */
	private SharedPreferences prefs;

	/**
	 * Icon box in dp for scaleDrawable, which converts it to pixels with getPixels.
	 */
	public static final int SMALL_ICON_WIDTH = 18;
	public static final int SMALL_ICON_HEIGHT = 25;

	private Context activityContext;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.layout.settings_map);
		activityContext = this;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {	
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Developer entries appear only when the flag is saved as true; it defaults to false.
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
			startActivity(new Intent(SettingsMap.this, SettingsDev.class));
			break;
		case R.id.action_debug_wifi:
			startActivity(new Intent(SettingsMap.this, WiFiDebugger.class));
			break;
		case R.id.action_debug_sensors:
			startActivity(new Intent(SettingsMap.this, SensorDebugger.class));
			break;
		case R.id.action_debug_motion:
			startActivity(new Intent(SettingsMap.this, MotionDebugger.class));
			break;
		case R.id.action_debug_map:
			startActivity(new Intent(SettingsMap.this, MapDebugger.class));
			break;
		case R.id.action_map:
			startActivity(new Intent(SettingsMap.this, Map.class));
			break;
		case R.id.action_settings_accnt:
			startActivity(new Intent(SettingsMap.this, SettingsAccnt.class));
			break;
		case R.id.action_logout:
			// Ends this activity along with those beneath it in the task that share its affinity.
			finishAffinity();
			break;
		default:
			break;
		}
		// Every choice still reaches the superclass, whose return value is passed back.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fits the drawable into a width by height box in dp using one uniform scale and returns it
	 * with new bounds. Example at density 1 with an 18 by 25 box: a 36 by 30 icon exceeds both
	 * sides, and dimDiff is 18 minus 5, so width decides, scale is 0.5, and the result is 18 by
	 * 15.
	 */
	@SuppressWarnings("deprecation")
	private Drawable scaleDrawable(Drawable ic, int width, int height) {
		float newWidth = getPixels(width);
		float newHeight = getPixels(height);
		float scale = 1;
		
		int curWidth = ic.getIntrinsicWidth();
		int curHeight = ic.getIntrinsicHeight();
		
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

		Rect bounds = new Rect(0, 0, (int) (curWidth * scale), (int) (curHeight * scale));
		ic.setBounds(bounds);
		
		return ic;
	}
	
	private float getPixels(int dps) {
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
		return pixels;
	}
	
	@SuppressWarnings("deprecation")
	private void setLeftIcon(Button button, Drawable ic) {
		button.setCompoundDrawables(ic, null, null, null);
		button.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.button_drawablePadding));
	}

	/**
	 * Width in pixels for "x", height for anything else.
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
