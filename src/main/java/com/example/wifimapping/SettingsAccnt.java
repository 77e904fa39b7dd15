/*
 * Runs the account settings screen, built from a preference XML, where the profile entries
 * (username, password) and privacy entries (visibility, anonymity) send changes to the server
 * through DB. Each change calls DB on a new background thread and posts the result through
 * mainHandler to a callback on the main thread. That callback parses the reply, shows a toast and,
 * only on success, writes the new value to the shared preferences. The two privacy lists are
 * loaded from the server every time the activity starts. The same preferences hold the username
 * and password that each later update sends as credentials, and the options menu opens the other
 * screens, plus the debug screens when developer mode is on.
 */
package com.example.wifimapping;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifimapping.debug.CrashReporter;
import com.example.wifimapping.debug.MapDebugger;
import com.example.wifimapping.debug.MotionDebugger;
import com.example.wifimapping.debug.SensorDebugger;
import com.example.wifimapping.debug.WiFiDebugger;
import com.example.wifimapping.utils.DB;

import java.util.ArrayList;

public class SettingsAccnt extends PreferenceActivity {
	public static final int SMALL_ICON_WIDTH = 18;
	public static final int SMALL_ICON_HEIGHT = 25;
	
	/**
	 * Holds this activity so the anonymous listener classes can build dialogs, views and toasts
	 * without naming the outer instance.
	 */
	private Context activityContext;
	/**
	 * Default shared preferences: the one store that every method here reads and writes for the
	 * username, password, privacy values and developer-mode flag.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Filled from a string resource in onCreate; log() uses it as the Android log tag and puts
	 * logTag in front of each message.
	 */
	private String logTagApp = "";
	private String logTag = "SettingsAccnt: ";
	
	private Preference developerModePreference = null;

	private ListPreference visibilityPreference = null;
	private ListPreference anonymousPreference = null;
	private Preference passwordPreference = null;
	private Preference usernamePreference = null;
	
	/**
	 * Rebuilt on each click of its preference, so the field always points at the newest dialog and
	 * the success callback dismisses that one.
	 */
	private Dialog usernameDlg;
	private Dialog passwordDlg;
	
	/**
	 * Bound to the main looper so background threads can hand their results to code that touches
	 * views.
	 */
	private Handler mainHandler = null;
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any setup method runs, because the threads started from onStart post
		// through it.
		this.mainHandler = new Handler(this.getMainLooper());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Must come before onStart, whose setup methods look up preferences on this screen by key.
		addPreferencesFromResource(R.layout.settings_accnt);
		this.activityContext = this;
		this.logTagApp = this.getString(R.string.log_tag);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// All setups run on every start. The privacy lists are fetched again each time the screen
		// becomes visible, new listeners replace the old ones, and the developer-mode click count
		// starts again at zero.
		this.setupDeveloperModePreference();
		this.setupPasswordPreference();
		this.setupUsernamePreference();
		this.setupAnonymousPreference();
		this.setupVisibilityPreference();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The developer items are added to the main menu only while the flag is true; the default
		// false hides them.
		if(prefs.getBoolean(getString(R.string.settings_key_misc_developerMode), false))
			getMenuInflater().inflate(R.menu.menu_dev, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing and reinflating each time the menu opens lets a developer-mode toggle show or
		// hide the debug items without restarting the activity.
		menu.clear();	
		return onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.action_settings_dev:
			startActivity(new Intent(this, SettingsDev.class));
			break;
			
			// Debug menu options:
		case R.id.action_debug_wifi:
			startActivity(new Intent(this, WiFiDebugger.class));
			break;
		case R.id.action_debug_sensors:
			startActivity(new Intent(this, SensorDebugger.class));
			break;
		case R.id.action_debug_motion:
			startActivity(new Intent(this, MotionDebugger.class));
			break;
		case R.id.action_debug_map:
			startActivity(new Intent(this, MapDebugger.class));
			break;
			
			// Map menu option:
		case R.id.action_map:
			startActivity(new Intent(this, Map.class));
			break;
			
		case R.id.action_settings_accnt:
			// Opens a new instance of this same screen on top of the current one.
			startActivity(new Intent(this, SettingsAccnt.class));
			break;
	
			// Log out menu option:
		case R.id.action_logout:
			// Closes this activity and the activities below it in the task that share its
			// affinity.
			this.finishAffinity();
			break;
		}
		// Every case breaks to here, so the superclass still receives the item after the matching
		// screen has been started.
		return super.onOptionsItemSelected(item);
	}
	
	
	private void setupDeveloperModePreference(){
		developerModePreference = getPreferenceScreen().findPreference(getString(R.string.settings_key_misc_developerMode));
		developerModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// Lives inside the listener, so it counts only the clicks since the listener was
			// attached in the latest onStart.
			private int developerModeCount = 0;
			@Override
			public boolean onPreferenceClick(Preference preference) {
				developerModeCount++;
				// Only the click that makes the count exactly 18 flips the flag. Later clicks keep
				// counting past 18 and do nothing more until onStart attaches a new listener.
				if(developerModeCount == 18){ // Toggle developer mode
					boolean curSetting = prefs.getBoolean(getString(R.string.settings_key_misc_developerMode), false);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(getString(R.string.settings_key_misc_developerMode), !curSetting);
					// commit writes synchronously, so the next onPrepareOptionsMenu already reads
					// the new value.
					editor.commit();
					Toast.makeText(activityContext, "Developer Mode turned " + (!curSetting ? "on" : "off"), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
	}
	
	private void setupVisibilityPreference(){
		// Load the visibility list from the server on a background thread
		visibilityPreference = (ListPreference) getPreferenceScreen().findPreference(
				getString(R.string.settings_key_privacy_visibility));
		new Thread(new Runnable(){
			@Override
			public void run(){
				final ArrayList<String> visibilityList = DB.getVisibilityList(); // Refresh visibilities
				mainHandler.post(new Runnable(){public void run(){ // The list is updated on the main thread
					// The same array serves as entries and entry values, so the label shown is
					// exactly the string that is stored and sent to the server.
					CharSequence[] visibilityListCarr = visibilityList.toArray(new CharSequence[visibilityList.size()]);
				
					visibilityPreference.setEntries(visibilityListCarr);
					visibilityPreference.setEntryValues(visibilityListCarr);
					String curVisibility = prefs.getString(getString(R.string.settings_key_privacy_visibility), "");
					// A saved value that the server doesn't list (or none) ticks no entry
					int index = visibilityList.indexOf(curVisibility);
					if (index >= 0)
						visibilityPreference.setValueIndex(index);
				}});
			}
		}).start();
		
		visibilityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValueObj){
				final String newVisibility = (String) newValueObj;
				// Push to server on a background thread
				new Thread(new Runnable(){
					@Override
					public void run(){
						String curUsername = prefs.getString(getString(R.string.settings_key_profile_username), "");
						String curPassword = prefs.getString(getString(R.string.settings_key_profile_password), "");
						// The field name "newVisibility" tells updateUser what to change; the
						// stored username and password go along as credentials.
						final String updateVisibilityRes = DB.updateUser(curUsername, curPassword, "newVisibility", newVisibility);
						mainHandler.post(new Runnable(){public void run(){ // Post callback to main thread
							updateVisibilityCallback(updateVisibilityRes, newVisibility);
						}});
					}
				}).start();
				// Returning false stops the ListPreference from storing the chosen value itself;
				// updateVisibilityCallback stores it only after the server accepts it.
				return false;
			}
		});
		
		visibilityPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Refresh visibilities from the list already loaded, without a server request
				String curVisibility = prefs.getString(getString(R.string.settings_key_privacy_visibility), "");
				// findIndexOfValue gives -1 when the saved value is not among the loaded entries,
				// for example before the background load has finished, and then the selection is
				// left unchanged.
				int index = visibilityPreference.findIndexOfValue(curVisibility);
				if (index >= 0)
					visibilityPreference.setValueIndex(index);
				
				return true;
			}
		});
	}
	/**
	 * A reply that parses to 1 counts as success, any other integer gives the generic message, and
	 * non-numeric text becomes the error itself. For example, "1" stores the value, "0" shows the
	 * generic text, and "timeout" is shown word for word.
	 */
	private void updateVisibilityCallback(String updateVisibilityRes, String newVisibility){
		String errorMessage = "";
		try { // Output currently contains a single int
			int value = Integer.parseInt(updateVisibilityRes);
			if(value != 1)
				errorMessage = "An error ocurred while updating your account.";
		} catch(NumberFormatException e){
			errorMessage = updateVisibilityRes;
		}
		
		if(errorMessage.length() > 0){
			this.showToast(errorMessage);
		}
		else{
			this.showToast("Visibility updated successfully");
			
			SharedPreferences.Editor editor = prefs.edit();
			// Saved here and not by the preference itself, because the change listener returned
			// false.
			editor.putString(getString(R.string.settings_key_privacy_visibility), newVisibility);
			editor.commit();
			
			// Moves the list's checked item to the accepted value so the screen matches the stored
			// preference.
			visibilityPreference.setValueIndex(visibilityPreference.findIndexOfValue(newVisibility));
		}
	}
	
	private void setupAnonymousPreference(){
		// Load the anonymous list from the server on a background thread
		anonymousPreference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.settings_key_privacy_anonymous));
		new Thread(new Runnable(){
			@Override
			public void run(){
				final ArrayList<String> anonymousList = DB.getAnonymousList(); // Refresh anonymous list
				mainHandler.post(new Runnable(){public void run(){ // The list is updated on the main thread
					CharSequence[] anonymousListCarr = anonymousList.toArray(new CharSequence[anonymousList.size()]);
				
					anonymousPreference.setEntries(anonymousListCarr);
					anonymousPreference.setEntryValues(anonymousListCarr);
					String curAnonymous = prefs.getString(getString(R.string.settings_key_privacy_anonymous), "");
					// A saved value that the server doesn't list (or none) ticks no entry
					int index = anonymousList.indexOf(curAnonymous);
					if (index >= 0)
						anonymousPreference.setValueIndex(index);
				}});
			}
		}).start();
		
		anonymousPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValueObj){
				final String newAnonymous = (String) newValueObj;
				// Push to server on a background thread
				new Thread(new Runnable(){
					@Override
					public void run(){
						String curUsername = prefs.getString(getString(R.string.settings_key_profile_username), "");
						String curPassword = prefs.getString(getString(R.string.settings_key_profile_password), "");
						// Same request as for visibility, with the field name "newAnonymous"
						// choosing which account attribute changes.
						final String updateAnonymousRes = DB.updateUser(curUsername, curPassword, "newAnonymous", newAnonymous);
						mainHandler.post(new Runnable(){public void run(){ // Post callback to main thread
							updateAnonymousCallback(updateAnonymousRes, newAnonymous);
						}});
					}
				}).start();
				// As with visibility, false keeps the framework from saving the choice;
				// updateAnonymousCallback saves it only on success.
				return false;
			}
		});
		
		anonymousPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Refresh anonymities from the list already loaded, without a server request
				String curAnonymous = prefs.getString(getString(R.string.settings_key_privacy_anonymous), "");
				int index = anonymousPreference.findIndexOfValue(curAnonymous);
				if (index >= 0)
					anonymousPreference.setValueIndex(index);
				
				return true;
			}
		});
	}
	/**
	 * Uses the same parsing as updateVisibilityCallback: only a reply that parses to 1 leads to
	 * storing the value and re-selecting it in the list.
	 */
	private void updateAnonymousCallback(String updateAnonymousRes, String newAnonymous){
		String errorMessage = "";
		try { // Output currently contains a single int
			int value = Integer.parseInt(updateAnonymousRes);
			if(value != 1)
				errorMessage = "An error ocurred while updating your account.";
		} catch(NumberFormatException e){
			errorMessage = updateAnonymousRes;
		}
		
		if(errorMessage.length() > 0){
			this.showToast(errorMessage);
		}
		else{
			this.showToast("Anonymity updated successfully");
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.settings_key_privacy_anonymous), newAnonymous);
			editor.commit();
			
			anonymousPreference.setValueIndex(anonymousPreference.findIndexOfValue(newAnonymous));
		}
	}
	
	private void setupUsernamePreference(){
		usernamePreference = getPreferenceScreen().findPreference(getString(R.string.settings_key_profile_username));
		
		usernamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each click builds a new dialog with new views, so no text typed earlier carries
				// over.
				usernameDlg = new Dialog(activityContext);
				usernameDlg.setTitle(R.string.settings_title_profile_username);
				
				TextView oldUsername = new TextView(activityContext);
				// Read once when the dialog opens, so the Done handler sends the username that was
				// current at that moment.
				final String curUsername = prefs.getString(getString(R.string.settings_key_profile_username), "");
				oldUsername.setText("Current username: " + curUsername);
				
				final EditText passwordET = new EditText(activityContext);
				passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordET.setHint("Current Password");
				
				final EditText newUsernameET = new EditText(activityContext);
				newUsernameET.setHint("New Username");
				
				Button doneButton = new Button(activityContext);
				doneButton.setText("Done");
				doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The new username is trimmed, but the password is sent exactly as typed.
						final String newUsername = newUsernameET.getText().toString().trim();
						final String curPassword = passwordET.getText().toString();
						new Thread(new Runnable(){
							@Override
							public void run(){
								// The typed password, not the stored one, is sent as the
								// credential for this change.
								final String updateUserRes = DB.updateUser(curUsername, curPassword, "newUsername", newUsername);
								mainHandler.post(new Runnable(){public void run(){ // Post callback to main thread
									updateUsernameCallback(updateUserRes, newUsername);
								}});
							}
						}).start();
					}
				});
				
				Button cancelButton = new Button(activityContext);
				cancelButton.setText("Cancel");
				// Cancel closes the dialog without contacting the server or touching the
				// preferences.
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						usernameDlg.dismiss();
					}
				});
				
				LinearLayout buttonLayout = new LinearLayout(activityContext);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.setGravity(Gravity.CENTER);
				// A weight of 0 keeps both buttons at their wrapped size, and the row's gravity
				// centers them.
				buttonLayout.addView(cancelButton, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0f)
				);
				buttonLayout.addView(doneButton, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0f)
				);
				
				// One params object is shared by every row, giving each one full width plus the
				// activity's left and top margins.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						0f);
				// getDimension returns pixels as a float, which is cut down to an int here.
				params.setMargins(
						(int)getResources().getDimension(R.dimen.activity_horizontal_margin), 
						(int)getResources().getDimension(R.dimen.activity_vertical_margin),
						0, 0);
				
				LinearLayout ll = new LinearLayout(activityContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.LEFT);
				ll.addView(oldUsername, params);
				ll.addView(newUsernameET, params);
				ll.addView(passwordET, params);
				ll.addView(buttonLayout, params);
				usernameDlg.setContentView(ll);
				usernameDlg.show();
				return true;
			}
		});
	}
	/**
	 * On failure the toast is shown and the dialog stays open so the user can try again. On
	 * success the new name is stored, so later updates send it as the credential, and the dialog
	 * closes.
	 */
	private void updateUsernameCallback(String updateUserRes, String newUsername){
		String errorMessage = "";
		try { // Output currently contains a single int
			int value = Integer.parseInt(updateUserRes);
			if(value != 1)
				errorMessage = "An error ocurred while updating your account.\nThe username might be taken already.";
		} catch(NumberFormatException e){
			errorMessage = updateUserRes;
		}
		
		if(errorMessage.length() > 0){
			this.showToast(errorMessage);
		}
		else{
			this.showToast("Username updated successfully");
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.settings_key_profile_username), newUsername);
			editor.commit();
			
			usernameDlg.dismiss();
		}
	}
	
	private void setupPasswordPreference(){
		passwordPreference = getPreferenceScreen().findPreference(getString(R.string.settings_key_profile_password));

		passwordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				passwordDlg = new Dialog(activityContext);
				passwordDlg.setTitle(R.string.settings_title_profile_password);
				
				final EditText oldPasswordET = new EditText(activityContext);
				oldPasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				oldPasswordET.setHint("Current Password");

				final EditText newPasswordET = new EditText(activityContext);
				newPasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				newPasswordET.setHint("New Password");
				
				Button doneButton = new Button(activityContext);
				doneButton.setText("Done");
				doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final String curPassword = oldPasswordET.getText().toString();
						final String newPassword = newPasswordET.getText().toString();
						// Read when Done is pressed, so it includes any username change made
						// earlier on this screen.
						final String curUsername = prefs.getString(getString(R.string.settings_key_profile_username), "");
						new Thread(new Runnable(){
							@Override
							public void run(){
								final String updatePasswordRes = DB.updateUser(curUsername, curPassword, "newPassword", newPassword);
								mainHandler.post(new Runnable(){public void run(){ // Post callback to main thread
									updatePasswordCallback(updatePasswordRes, newPassword);
								}});
							}
						}).start();
					}
				});
				Button cancelButton = new Button(activityContext);
				cancelButton.setText("Cancel");
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						passwordDlg.dismiss();
					}
				});
				
				LinearLayout buttonLayout = new LinearLayout(activityContext);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.setGravity(Gravity.CENTER);
				buttonLayout.addView(cancelButton, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0f)
				);
				buttonLayout.addView(doneButton, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0f)
				);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						0f);
				params.setMargins(
						(int)getResources().getDimension(R.dimen.activity_horizontal_margin), 
						(int)getResources().getDimension(R.dimen.activity_vertical_margin),
						0, 0);
				
				LinearLayout ll = new LinearLayout(activityContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setGravity(Gravity.LEFT);
				ll.addView(oldPasswordET, params);
				ll.addView(newPasswordET, params);
				ll.addView(buttonLayout, params);
				passwordDlg.setContentView(ll);
				passwordDlg.show();
				return true;
			}
		});
	}
	/**
	 * Works like updateUsernameCallback. On success the new password replaces the stored one, and
	 * later updateUser calls send it as the credential.
	 */
	private void updatePasswordCallback(String updatePasswordRes, String newPassword){
		String errorMessage = "";
		try { // Output currently contains a single int
			int value = Integer.parseInt(updatePasswordRes);
			if(value != 1)
				errorMessage = "An error ocurred while updating your account.\nThe password might be invalid.";
		} catch(NumberFormatException e){
			errorMessage = updatePasswordRes;
		}
		
		if(errorMessage.length() > 0){
			this.showToast(errorMessage);
		}
		else{
			this.showToast("Password updated successfully");
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.settings_key_profile_password), newPassword);
			editor.commit();
			
			passwordDlg.dismiss();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////// Utility Methods ///////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private Drawable scaleDrawable(Drawable img, int inputWidth, int inputHeight){
		// getPixels turns the dp sizes into device pixels, so the target depends on screen
		// density; at density 2.0, a request of 18 by 25 dp gives 36 by 50 pixels.
		float newWidth = getPixels(inputWidth);
		float newHeight = getPixels(inputHeight);
		
	    int curWidth = img.getIntrinsicWidth(); 
	    int curHeight = img.getIntrinsicHeight();
	    // Positive when the width is further from its target than the height is from its own; it
	    // decides which ratio sets the single scale.
	    int dimDiff = (int)(Math.abs(curWidth-newWidth) - Math.abs(curHeight-newHeight));
	    
	    // If either current dimension equals its target, no branch below matches and the scale
	    // stays 1, leaving the image at its intrinsic size.
	    float scale = 1;
	    // Example: a 72 by 80 image against a 36 by 50 target gives dimDiff = 36 - 30 = 6, so
	    // scale = 36/72 = 0.5 and the bounds become 36 by 40.
	    if(curWidth > newWidth && curHeight > newHeight){ // Decrease in both dimensions
	    	if(dimDiff > 0) // Width has larger scale
	    		scale = newWidth/curWidth;
	    	else // Height has larger scale
	    		scale = newHeight/curHeight;
	    }
	    else if(curWidth > newWidth && curHeight < newHeight) // Width needs to decrease
	    	scale = newWidth/curWidth;
	    else if(curWidth < newWidth && curHeight > newHeight) // Height needs to decrease
	    	scale = newHeight/curHeight;
	    else if(curWidth < newWidth && curHeight < newHeight){ // Increase in both dimensions
	    	// When enlarging, the choice is reversed: a positive dimDiff uses the height ratio,
	    	// otherwise the width ratio.
	    	if(dimDiff > 0) // Width has larger scale
	    		scale = newHeight/curHeight;
	    	else // Height has larger scale
	    		scale = newWidth/curWidth;
	    }
	
	    // Only the bounds change and the same drawable object is returned. Both sides use one
	    // scale, so the aspect ratio holds, and each is truncated to whole pixels.
	    Rect bounds = new Rect(0, 0, (int)(curWidth*scale), (int)(curHeight*scale));
	    img.setBounds(bounds);
	    return img;
	}
	
	/**
	 * Uses the display density: for example, 25 dp at density 1.5 gives 37.5 pixels.
	 */
	private float getPixels(int dp){
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				this.getResources().getDisplayMetrics());
		return pixels;
	}
	
	private void setLeftIcon(Button button, Drawable icon){
		// setCompoundDrawables draws the icon at its current bounds, so the drawable needs bounds
		// set first, as scaleDrawable does.
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding((int)this.getResources().getDimension(R.dimen.button_drawablePadding));
	}
	
	/**
	 * Always uses the long duration; when center is false the toast keeps the platform's default
	 * position.
	 */
	private void showToast(String message, boolean center){
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		if(center){
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}
	/**
	 * Every toast on this screen goes through this overload, so all of them appear centered.
	 */
	private void showToast(String message){ this.showToast(message, true);}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private int getScreenSize(String dimension){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize exists from API 13 on; older versions read the width and height separately.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			display.getSize(size);
		else{
			int width = display.getWidth();
			int height = display.getHeight();
			size.set(width, height);
		}
		// Only the exact string "x" selects the width; any other argument returns the height.
		return ((dimension.equals("x")) ? size.x : size.y);
	}
	

	/**
	 * The Color constants only select a log level: blue is debug, green info, red error, yellow
	 * warning, and anything else verbose. At every level the message is also passed to
	 * CrashReporter.
	 */
	private void log(String message, int logLevel){		
		switch(logLevel){
		case Color.BLUE:
			Log.d(logTagApp, logTag + message);
			break;
		case Color.GREEN:
			Log.i(logTagApp, logTag + message);
			break;
		case Color.RED:
			Log.e(logTagApp, logTag + message);
			break;
		case Color.YELLOW:
			Log.w(logTagApp, logTag + message);
			break;
		default:
			Log.v(logTagApp, logTag + message);
		}
		
		CrashReporter.addLog(logTag + message);
	}
	/**
	 * Black matches no case, so plain log() writes at verbose level.
	 */
	private void log(String message){ this.log(message, Color.BLACK);}
	private void logError(String message){ this.log(message, Color.RED);}
}
