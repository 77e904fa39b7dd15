/*
 * Shows an indoor map image supplied by a bound MapService and draws over it the people and points
 * of interest it reports, a long-press selection and a navigation destination, plus a route to
 * that destination. onStart registers broadcast receivers and binds the service. The connection
 * callback draws the map with updateMap and starts a background icon fetch; later NEW_MAP
 * broadcasts redraw the base map and MAP_ITEMS broadcasts run updateMapItems, which repaints every
 * overlay onto the shared canvas. mapScaleFactor links service coordinates to displayed pixels,
 * and the touch listeners convert taps back through the image matrix. Taps fill the detail panel,
 * and long presses offer navigate and new-POI buttons.
 */
package com.example.wifimapping;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifimapping.debug.BaseActivity;
import com.example.wifimapping.debug.CrashReporter;
import com.example.wifimapping.debug.MapDebugger;
import com.example.wifimapping.debug.MotionDebugger;
import com.example.wifimapping.debug.SensorDebugger;
import com.example.wifimapping.debug.WiFiDebugger;
import com.example.wifimapping.dialogs.POIFilter;
import com.example.wifimapping.dialogs.PeopleFilter;
import com.example.wifimapping.utils.DB;
import com.example.wifimapping.utils.MapItem;
import com.example.wifimapping.utils.MapService;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class Map extends BaseActivity {
	// UI components
	private TextView status;
	/**
	 * Zoomable view that displays mapMarkedBitmap; its image matrix is inverted in the touch
	 * listener to turn screen touches into bitmap pixels.
	 */
	private ImageViewTouch mapMarkedView;

	// Map and drawing tools data
	private BitmapDrawable mapDrawable;
	/**
	 * Multiplier from service map coordinates to displayed bitmap pixels, set by updateMap. For a
	 * 1080x1920 screen and a 2000x1000 map it is min(1080*0.95/2000, 1920*0.95/1000) = min(0.513,
	 * 1.824) = 0.513.
	 */
	private double mapScaleFactor;
	/**
	 * After updateMap, mapBitmap holds the unscaled map that the route search reads for walls, and
	 * mapMarkedBitmap holds the scaled map with overlays that canvas draws into.
	 */
	private Bitmap mapBitmap, mapMarkedBitmap;
	/**
	 * Null until the first non-null map reaches updateMap; until then updateMapItems draws
	 * nothing.
	 */
	private Canvas canvas;
	/**
	 * Filled by fetchIconsFromDB on a background thread and null until then, so drawing falls back
	 * to the default resource icon for any that are missing.
	 */
	private Bitmap userPositionBitmap, myPositionBitmap, userDefaultBitmap, poiDefaultBitmap, selectionDefaultBitmap, navigationDestinationDefaultBitmap;
	/**
	 * Only applied to the long-press buttons when non-null, because the icon thread may not have
	 * finished yet.
	 */
	private BitmapDrawable poiBtnDrawable, navigationBtnDrawable;
	/**
	 * Users and POIs from the last updateMapItems pass, searched by the touch listener to find the
	 * tapped item.
	 */
	private ArrayList<MapItem> mapItems;

	// Fetch filters
	private String userArgs;
	/**
	 * Last filter returned by the POI dialog, with keys name, category, type and labels; null
	 * until that dialog first returns a result.
	 */
	private HashMap<String, String> poiArgs;

	// Other
	private Point screenSize;
	/**
	 * Label text size in pixels, taken from a dimension resource; a label wider than three icon
	 * widths gets a smaller size.
	 */
	private float defaultFontSize;
	private LinearLayout detailsLL;
	/**
	 * selectedPoint holds unscaled map coordinates made on a long press; detailViewItem is
	 * whatever the last touch-down hit, or null.
	 */
	private MapItem selectedPoint, detailViewItem; // selected from a long click, detail view item selected from a click
	/**
	 * Toggled by the people and POI filter dialogs; updateMapItems reads them to decide whether
	 * users or POIs get text labels.
	 */
	private boolean showUserLabels, showPOILabels;
	private String username;
	/**
	 * Starting point of the route search, set while drawing users when an item's label equals the
	 * signed-in username.
	 */
	private Point navigateSource;
	/**
	 * oldNavigateDestination remembers the last routed destination so that a failed search shows
	 * its toast only once for each new destination.
	 */
	private MapItem navigateDestination, oldNavigateDestination;
	private boolean navigating;
	/**
	 * Shown once a destination is chosen; pressing it drops the destination.
	 */
	private ImageButton btnClearNavigation;
	ImageView ivTutorial;

	/**
	 * Only tutorialMap is loaded from preferences here; the tutorial overlay's long-press clears
	 * whichever flag is checked first, in the order map, navigation, POI.
	 */
	boolean tutorialMap, tutorialNavigation, tutorialPOI;

	/**
	 * mapService is null until the binding completes and is reset by stopUpdating; the log helper
	 * checks it before reading the service's logging switch.
	 */
	private MapService mapService;
	private boolean mapServiceConnected;
	/**
	 * Guards against registering the receivers twice, since onResume calls onStart again.
	 */
	private boolean receiversRegistered;
	private Thread friendRequestThread;

	// Activity parameters
	private final boolean stopUpdatingOnStop = false;

	// Logging parameters
	private String logTagApp = "", logTag = "Map: ";

	// Constants integers
	private int defaultMap = R.drawable.map_loading;
	/**
	 * iconSize is recomputed in updateMap as this fraction of the scaled map width, for example
	 * 0.1 * 1026 = 102 pixels.
	 */
	private double iconSizeFactor = 0.1;
	/**
	 * iconSize starts at 80 until a map arrives; iconSizeDetailsView is the fixed pixel width of
	 * the image in the detail panel.
	 */
	private int iconSize = 80, iconSizeDetailsView = 100;
	/**
	 * Leaves a 5% margin so the fitted map is slightly smaller than the screen in its tighter
	 * dimension.
	 */
	private double widthBufferFactor = 0.95, heightBufferFactor = 0.95;
	/**
	 * Values in dp, converted to pixels by scaleDrawable through getPixels.
	 */
	private final int detailsButtonWidth = 50, detailsButtonHeight = 50;

	// Services constants
	private final String JPEG_FILE_PREFIX = "UbietyPic_";
	/**
	 * Joined with the prefix and a timestamp by createImageFile to build the photo file name.
	 */
	private final String JPEG_FILE_SUFFIX = ".jpg";

	// Activity codes
	private final int ACTION_CODE_CAPTURE_IMAGE = 10;
	/**
	 * Request codes passed to startActivityForResult so a result can be matched to the request
	 * that made it.
	 */
	private final int ACTION_CODE_SELECT_IMAGE = 12;

	/**
	 * Absolute path of the file most recently made by createImageFile.
	 */
	private String currentPhotoPath;

	/**
	 * Redraws the base map from the service when it announces a new one; the overlays return on
	 * the next items update.
	 */
	private BroadcastReceiver receiverMap = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MapService.NEW_MAP")) {
				log("receiverMap");
				updateMap(mapService.getMap());
			}
		}
	};
	
	/**
	 * Repaints all overlays whenever the service reports new map items.
	 */
	private BroadcastReceiver receiverMapItems = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MapService.MAP_ITEMS")) {
				log("receiverMapItems");
				updateMapItems();
			}
		}
	};
	
	/**
	 * Copies the status text carried in the intent extra into the status line.
	 */
	private BroadcastReceiver receiverStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MapService.STATUS")) {
				String statusStr = intent.getStringExtra("MapService.STATUS");
				updateStatus(statusStr);
			}
		}
	};
	
	/**
	 * Registered in onStart and unregistered in stopUpdating, but takes no action when a
	 * CONNECTION broadcast arrives.
	 */
	private BroadcastReceiver receiverConnection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MapService.CONNECTION")) {
			}
		}
	};
	
	private BroadcastReceiver receiverFriendRequests = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("MapService.FRIEND_REQUESTS")) {

			}
		}
	};
	
	/**
	 * Besides the system callback, onStart calls onServiceConnected directly with null arguments
	 * when the service is already held; the mapService null check keeps that call from casting the
	 * null binder.
	 */
	private ServiceConnection mapServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (mapService == null) {
				MapService.LocalBinderMapService binder = (MapService.LocalBinderMapService) service;
				mapService = binder.getService();
				mapServiceConnected = true;
				log("Connected to mapService");

				updateStatus("Connected to Map Service, waiting for updates");
			}

			// Draw map
			updateMap(BitmapFactory.decodeResource(getResources(), defaultMap));
			// The loading placeholder drawn just above stays on screen if the service has no map
			// yet, because updateMap ignores null.
			updateMap(mapService.getMap());

			// Must run after updateMap, because the map icons are requested at the iconSize that
			// updateMap has just worked out.
			fetchIconsFromDB();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			log("Disconnected from mapService");
			mapServiceConnected = false;
			// Losing the service sends the user back to the sign-in screen.
			startActivity(new Intent(activityContext, SignIn.class));
		}
	};

	
	
	
	
	
	
	
	/*
	 * Activity Methods
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		logTagApp = getString(R.string.log_tag);
		
		// The signed-in username, empty if unset; user items whose label matches it get the
		// my-position icon and supply the navigation source.
		username = prefs.getString(getString(R.string.settings_key_profile_username), "");
		
		log("Map OnCreate");

		status = (TextView) findViewById(R.id.map_tv_status);
		mapMarkedView = (ImageViewTouch) findViewById(R.id.map_iv_map);
		// Scales the image to fit the view on display, and the user can then zoom and pan.
		mapMarkedView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		// set defaults
		mapDrawable = null;
		mapBitmap = null;
		mapMarkedBitmap = null;
		myPositionBitmap = null;
		userPositionBitmap = null;
		canvas = null;

		detailsLL = (LinearLayout) findViewById(R.id.map_ll_details);
		// Starts the detail panel empty; it is filled later by taps and long presses.
		detailsLL.removeAllViews();

		mapItems = new ArrayList<MapItem>();
		selectedPoint = null;
		detailViewItem = null;

		screenSize = new Point();
		// Screen size in pixels, which updateMap uses to fit the map.
		screenSize.set(getScreenSize("x"), getScreenSize("y"));
		defaultFontSize = getResources().getDimensionPixelSize(R.dimen.defaultMapItemFontSize);

		showUserLabels = true;
		showPOILabels = true;
		
		navigateSource = new Point(0, 0);
		navigateDestination = null;
		// Created here so updateNavigation has an earlier destination to compare against before
		// any route has run.
		oldNavigateDestination = new MapItem();
		navigating = false;
		btnClearNavigation = (ImageButton) findViewById(R.id.map_btn_clearNavigation);
		btnClearNavigation.setVisibility(View.GONE);
		btnClearNavigation.setAdjustViewBounds(true);
		// Keeps the clear-navigation button image at most 100 pixels high, scaled with its aspect
		// kept.
		btnClearNavigation.setMaxHeight(100);

		// Dropping the destination removes the route at the next updateMapItems, because each
		// update repaints the canvas from the plain map.
		btnClearNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigating = false;
				navigateDestination = null;
				btnClearNavigation.setVisibility(View.GONE);
			}
		});

		// The touch listener writes the bitmap coordinates here on touch-down and the long-click
		// listener reads them, because a long-click callback receives no coordinates.
		final float[] clickPosition = new float[2];
		mapMarkedView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Matrix inverse = new Matrix();
					// Inverting the image matrix undoes the current zoom and pan, so the touch
					// point is mapped into displayed-bitmap pixels.
					mapMarkedView.getImageMatrix().invert(inverse);

					float pts[] = {event.getX(), event.getY()};
					inverse.mapPoints(pts);
					clickPosition[0] = pts[0];
					clickPosition[1] = pts[1];

					// Any new touch drops a pending long-press selection.
					selectedPoint = null;
					log("click at " + clickPosition[0] + " : " + clickPosition[1]);
					log("map scale factor: " + mapScaleFactor);
					
					// find nearest item on the map
					MapItem nearest = null;
					// -1 marks that no candidate has been found yet.
					double minDistance = -1;
					float pressX = pts[0], pressY = pts[1];

					// An item counts as hit only if the touch is within half an icon of it on both
					// axes, and the closest hit wins. With iconSize 100, a touch at (200,300) and
					// an item at (230,310): 30 and 10 are both under 50, and the distance is about
					// 31.6.
					for (MapItem curItem : mapItems) {
						// scale item position by map scale factor to mirror the coordinate system of the displayed map bitmap
						int x = (int) (curItem.getX() * mapScaleFactor), y = (int) (curItem.getY() * mapScaleFactor);
						
						// determine distance between item and touch input
						boolean isInBounds = (Math.abs(pressX - x) < iconSize / 2) && (Math.abs(pressY - y) < iconSize / 2);
						double curDistance = Math.sqrt(Math.pow(pressX - x, 2) + Math.pow(pressY - y, 2));
						
						if (isInBounds && (curDistance < minDistance || minDistance == -1)) {
							minDistance = curDistance;
							nearest = curItem;
						}
					}
					
					// When nothing is hit this is null, which empties the detail panel.
					detailViewItem = nearest;
					updateDetailView();
				}

				// Returning false lets the zoom view and the long-click detection still receive
				// the gesture.
				return false;
			}
		});

		mapMarkedView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				log("long click at " + clickPosition[0] + " : " + clickPosition[1]);

				selectedPoint = new MapItem();
				selectedPoint.setLabel(getString(R.string.map_label_selection));
				// Dividing by mapScaleFactor converts back to service coordinates; at 0.5 a press
				// at (300,400) becomes (600,800).
				selectedPoint.setPosition((int) (clickPosition[0] / mapScaleFactor), (int) (clickPosition[1] / mapScaleFactor));

				log("click position in image: " + selectedPoint.getPosition()[0] + ", " + selectedPoint.getPosition()[1]);

				// The panel's contents are replaced with two buttons acting on this selection.
				detailsLL.removeAllViews();

				// add navigate to button
				final Button navigate = new Button(activityContext);
				navigate.setText(getString(R.string.map_ibtn_navigate));

				// The navigation icon may not have been fetched yet, so the button can show text
				// only.
				if (navigationBtnDrawable != null) {
					navigate.setCompoundDrawables(null, 
							scaleDrawable(navigationBtnDrawable, detailsButtonWidth, detailsButtonHeight),
							null, null);
				}
				navigate.setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.button_drawablePadding));

				navigate.setBackgroundColor(Color.TRANSPARENT);
				navigate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copies the selection into the destination; the same destination object
						// is reused and only gets its label when first created.
						navigating = true;
						navigate.setBackgroundColor(Color.YELLOW);
						
						if (navigateDestination == null) {
							navigateDestination = new MapItem();
							navigateDestination.setLabel(getString(R.string.map_label_destination));
						}
						
						navigateDestination.setPosition(selectedPoint.getPosition()[0], selectedPoint.getPosition()[1]);
						selectedPoint = null;
						detailsLL.removeAllViews();
						btnClearNavigation.setVisibility(View.VISIBLE);

						// show tutorial for navigation pref, if needed
						if (prefs.getBoolean(getString(R.string.settings_key_tutorial_navigation), true)) {
							showToast(getString(R.string.tutorial_navigation), true);

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(getString(R.string.settings_key_tutorial_navigation), false);
							editor.commit();
						}
					}
				});
				
				
				// add new POI button
				final Button newPOI = new Button(activityContext);
				newPOI.setText(getString(R.string.map_ibtn_newPOI));

				if (poiBtnDrawable != null) {
					newPOI.setCompoundDrawables(null, 
							scaleDrawable(poiBtnDrawable, detailsButtonWidth, detailsButtonHeight),
							null, null);
				}
				newPOI.setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.button_drawablePadding));
				
				newPOI.setBackgroundColor(Color.TRANSPARENT);
				// Highlights the button, shows a message and clears the selection; no POI is
				// stored here.
				newPOI.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						newPOI.setBackgroundColor(Color.YELLOW);
						
						// TODO: create new POI
						showToast("This feature is coming soon!", true);
						selectedPoint = null;
						detailsLL.removeAllViews();
					}
				});

				// set up the linearlayout for placing buttons
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				params.gravity = Gravity.CENTER;
				navigate.setLayoutParams(params);
				detailsLL.addView(navigate, params);
				detailsLL.addView(newPOI, params);

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// Icons and button images start null and are replaced once fetchIconsFromDB completes.
		poiBtnDrawable = null;
		navigationBtnDrawable = null;
		myPositionBitmap = null;
		userPositionBitmap = null;
		userDefaultBitmap = null;
		poiDefaultBitmap = null;
		selectionDefaultBitmap = null;
		navigationDestinationDefaultBitmap = null;

		// tutorial stuff
		tutorialMap = tutorialNavigation = tutorialPOI = false;
		
		// The map tutorial is on unless its preference has been saved as false.
		if (prefs.getBoolean(
				getString(R.string.settings_key_tutorial_map), true))
			tutorialMap = true;
		
		ivTutorial = (ImageView) findViewById(R.id.map_iv_tutorial);
		// A long press on the overlay hides it and saves the first active tutorial flag as false,
		// so that tutorial is not shown again.
		ivTutorial.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ivTutorial.setVisibility(View.GONE);

				SharedPreferences.Editor editor = prefs.edit();
				
				if (tutorialMap) {
					editor.putBoolean(getString(R.string.settings_key_tutorial_map), false);
					tutorialMap = false;
				} else if (tutorialNavigation) {
					editor.putBoolean(getString(R.string.settings_key_tutorial_navigation), false);
					tutorialNavigation = false;
				} else if (tutorialPOI) {
					editor.putBoolean(getString(R.string.settings_key_tutorial_poi), false);
					tutorialPOI = false;
				}
				
				editor.commit();
				
				return true;
			}
		});
		
		if (tutorialMap)
			ivTutorial.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_map));
		else
			ivTutorial.setVisibility(View.GONE);
		
		
	}

	/**
	 * Registers the receivers once, starts MapService so it keeps running apart from the binding,
	 * then binds to it or reuses the service it already holds.
	 */
	@Override
	public void onStart() {
		super.onStart();
		log("Map OnStart");

		// start receivers, once until stopUpdating removes them
		if (!receiversRegistered) {
			registerReceiver(receiverMap, new IntentFilter("MapService.NEW_MAP"));
			registerReceiver(receiverMapItems, new IntentFilter("MapService.MAP_ITEMS"));
			registerReceiver(receiverStatus, new IntentFilter("MapService.STATUS"));
			registerReceiver(receiverConnection, new IntentFilter("MapService.CONNECTION"));
			receiversRegistered = true;
		}

		startService(new Intent(this, MapService.class));

		if (mapService == null) {
			mapServiceConnected = false;

			// Bind to MapService
			log("Binding to mapService");
			updateStatus("Connecting to Map Service...");
			Intent intent = new Intent(this, MapService.class);
			bindService(intent, mapServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Already bound: the connected callback is rerun by hand to redraw the map and fetch
			// the icons again.
			mapServiceConnection.onServiceConnected(null, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		log("Map OnResume");
		// Calls onStart again; the receiversRegistered flag and the mapService check make that
		// repeat call only refresh the map and icons.
		onStart();
	}

	@Override
	public void onDestroy() {
		// Stops and unbinds the service and removes the receivers before the activity is
		// destroyed.
		log("Map OnDestroy");

		stopUpdating();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		log("Map OnStop");

		super.onStop();
	}

	@Override
	public void onPause() {
		log("Map OnPause");
		onStop(); // act as though the program stopped
	}


	/*
	 * Helper Methods
	 */
	private void stopUpdating() {
		// Stops the service with both stopSelf and stopService, unbinds if still connected, then
		// unregisters every receiver.
		log("Stopping Updating");

		if (mapService != null && mapServiceConnected) { // if still bound to the
			// service, stop the service
			mapService.stopSelf();
			unbindService(mapServiceConnection);
		}

		mapServiceConnected = false;
		mapService = null;

		// Called even when not bound, so a service that was started but never bound is also
		// stopped.
		stopService(new Intent(this, MapService.class));

		// Reset so a later onStart registers the receivers again.
		receiversRegistered = false;
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; each call is wrapped so one failure does not stop the rest.
		try {
			unregisterReceiver(receiverMap);
		} catch (IllegalArgumentException e) {
			// unable to unregister receiver
		}
		try {
			unregisterReceiver(receiverMapItems);
		} catch (IllegalArgumentException e) {
			// unable to unregister receiver
		}
		try {
			unregisterReceiver(receiverStatus);
		} catch (IllegalArgumentException e) {
			// unable to unregister receiver
		}
		try {
			unregisterReceiver(receiverConnection);
		} catch (IllegalArgumentException e) {
			// unable to unregister receiver
		}
	}

	
	
	
	
	
	/*
	 * Menu, Fetch, and Preferences Methods
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Map entries are added after the shared menu, and the developer entries only when the
		// developer-mode preference is on.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		
		// show developer menu if in dev mode
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.settings_key_misc_developerMode), false))
			getMenuInflater().inflate(R.menu.menu_dev, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings_dev:
			startActivity(new Intent(this, SettingsDev.class));
			break;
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
		case R.id.action_map:
			startActivity(new Intent(this, Map.class));
			break;
		case R.id.action_settings_accnt:
			startActivity(new Intent(this, SettingsAccnt.class));
			break;
		case R.id.action_settings_map:
			startActivity(new Intent(this, SettingsMap.class));
			break;
		case R.id.action_logout:
			// Sign-out runs on a new thread, and its result is posted back through a main-looper
			// Handler because toasts and finishAffinity must run on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String mac = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
					// Sends the stored username, password and device MAC address to DB.signOut.
					final String password = prefs.getString(getString(R.string.settings_key_profile_password), "");

					final String signOutRes = DB.signOut(username, password, mac);
					Handler mainHandler = new Handler(getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							String errorMessage = "";
							
							try {
								// A numeric reply of 1 means success and any other number gives a
								// generic error; non-numeric text is shown to the user as it is.
								// finishAffinity runs whatever the result.
								int resultCode = Integer.parseInt(signOutRes);
								if (resultCode != 1) {
									errorMessage = "An error ocurred while signing out of your account";
								}
							} catch (NumberFormatException e) {
								errorMessage = signOutRes;
							}

							if (errorMessage.length() > 0)
								showToast(errorMessage);
							else
								showToast("Successfully signed out of your account");
							
							finishAffinity();
						}
					});
				}
			}).start();
			break;
		}

		// Lets the superclass see every selection, including those handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The people dialog returns a query string whose third &-separated field carries the labels
	 * flag after '='. For "a=1&b=2&labels=true", the field is "labels=true", so labels are shown,
	 * and the service gets "a=1&b=2" with the last field removed. A null result leaves the current
	 * filter unchanged.
	 */
	public void peopleButton(View view) {
		final PeopleFilter peopleDlg = new PeopleFilter(activityContext, userArgs);
		peopleDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String newUserArgs = peopleDlg.getUserArgs();
				
				if (newUserArgs != null) {
					userArgs = newUserArgs;
					String labelsStr = userArgs.split("&")[2];
					labelsStr = labelsStr.substring(labelsStr.indexOf("=") + 1);
					showUserLabels = Boolean.parseBoolean(labelsStr);

					if (mapService != null) {
						mapService.setFetchUserArgs(userArgs.substring(0, userArgs.lastIndexOf("&")));
					} else
						showToast("Error applying new people filter");
				}
			}
		});

		peopleDlg.show();
	}
	
	/**
	 * Only name, category and type go to the service; labels stays in the activity to set
	 * showPOILabels, and parseBoolean treats a missing value as false.
	 */
	public void poisButton(View view) {
		final POIFilter poiDlg = new POIFilter(activityContext, poiArgs);
		poiDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				HashMap<String, String> newPOIArgs = poiDlg.getPOIArgs();
				
				if (newPOIArgs != null) {
					poiArgs = newPOIArgs;
					HashMap<String, String> poiArgsToSend = new HashMap<String, String>();
					poiArgsToSend.put("name", poiArgs.get("name"));
					poiArgsToSend.put("category", poiArgs.get("category"));
					poiArgsToSend.put("type", poiArgs.get("type"));
					
					String labelsStr = poiArgs.get("labels");
					showPOILabels = Boolean.parseBoolean(labelsStr);

					if (mapService != null) {
						mapService.setFetchPOIArgs(poiArgsToSend);
					} else
						showToast("Error applying new POI filter");
				}
			}
		});

		poiDlg.show();
	}

	
	
	
	
	/*
	 * UI Update Methods
	 */
	private void updateMapItems() {
		// Nothing happens until updateMap has created the canvas.
		if (canvas != null) {
			Calendar start = Calendar.getInstance();
			
			// reset canvas
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			mapDrawable.draw(canvas);

			// draw map items on map (mapItems should have only what is on the map, but ArrayList object mapItems is passed back in this call)
			HashMap<String, ArrayList<MapItem>> mapItemsMap = mapService.getMapItems();
			mapItems.clear();

			// get selected point and add it to the mapItems to draw 
			mapItemsMap.put("selection", new ArrayList<MapItem>(Arrays.asList(selectedPoint)));
			mapItemsMap.put("navigation", new ArrayList<MapItem>(Arrays.asList(navigateDestination)));
			// Drawn in this order, so the selection ends up on top and the destination at the
			// bottom.
			String[] keys = {"navigation", "users", "pois", "selection"}; // order matters in terms of what shows up on top
			
			for (String key : keys) {
				// Only users and POIs go into mapItems, so taps can hit them but not the selection
				// or the destination.
				if (!key.equals("selection") && !key.equals("navigation")) {
					mapItems.addAll(mapItemsMap.get(key));
				}
				
				for (MapItem item : mapItemsMap.get(key)) {
					if (item != null) {
						// The position array holds x,y pairs, and several pairs make a polyline;
						// each value is multiplied by mapScaleFactor to give displayed pixels.
						int[] position = item.getPosition();
						for (int i = 0; i < position.length; i++)
							position[i] = (int) (position[i] * mapScaleFactor);

						int x, y;
						int offset = iconSize / 2;
						int maxFontWidth = 3 * iconSize;
						Paint paint;
						Drawable icon = getResources().getDrawable(R.drawable.icon_default_map_item);

						// User icon choice, highest first: the item's own icon, then the
						// my-position icon for the signed-in user, then the user-position icon,
						// then the default user icon, then the built-in resource.
						if (key.equals("users")) {// PEOPLE
							// the signed-in user's position is the navigation source
							if (item.getLabel().equals(username))
								navigateSource.set(item.getX(), item.getY());
							
							if (userDefaultBitmap != null)
								icon = new BitmapDrawable(getResources(), userDefaultBitmap);

							if (item.getIcon() != null) {
								icon = new BitmapDrawable(getResources(), item.getIcon());
							} else if (item.getLabel().equals(username) && myPositionBitmap != null) {
								icon = new BitmapDrawable(getResources(), myPositionBitmap);
							} else {
								if (userPositionBitmap != null)
									icon = new BitmapDrawable(getResources(), userPositionBitmap);
							}
						} else if (key.equals("pois")) {// POIS
							// get default POI icon
							if (poiDefaultBitmap != null)
								icon = new BitmapDrawable(getResources(), poiDefaultBitmap);

							// if POI has an icon, draw that instead
							if (item.getIcon() != null)
								icon = new BitmapDrawable(getResources(), item.getIcon());
							
							// show POI tutorial
							if (prefs.getBoolean(getString(R.string.settings_key_tutorial_poi), true)) {
								showToast(getString(R.string.tutorial_poi_view), true);

								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean(getString(R.string.settings_key_tutorial_poi), false);
								editor.commit();
							}
						} else if (key.equals("selection")) {//SELECTION
							// get default icon for selections
							if (selectionDefaultBitmap != null)
								icon = new BitmapDrawable(getResources(), selectionDefaultBitmap);

							// if the item has an icon, draw that instead
							if (item.getIcon() != null)
								icon = new BitmapDrawable(getResources(), item.getIcon());
						} else if (key.equals("navigation")) {//NAVIGATION
							// The route is drawn before the destination icon, so the icon covers
							// the end of the line.
							updateNavigation();

							if (navigationDestinationDefaultBitmap != null)
								icon = new BitmapDrawable(getResources(), navigationDestinationDefaultBitmap);

							// if the item has an icon, draw that instead
							if (item.getIcon() != null)
								icon = new BitmapDrawable(getResources(), item.getIcon());
						}

						if (icon != null) { // should always be true
							String label = item.getLabel();
							String positionNotScaled = "";
							for (int i = 0 ; i < item.getPosition().length ; i++)
								positionNotScaled += item.getPosition()[i] + ":";
							positionNotScaled += "->";
							for (int i = 0 ; i < position.length ; i++)
								positionNotScaled += position[i] + ":";
							log("Drawing item <" + label + "> at <" + positionNotScaled + ">");

							// draw connections between points (if applicable)
							x = 0;
							y = 0;

							// Joins each pair of points with a 15-pixel red line, starting at the
							// second pair, so a single-point item gets no line.
							for (int i = 2; i < position.length; i += 2) {
								x = position[i];
								y = position[i + 1];
								int lastX = position[i - 2];
								int lastY = position[i - 1];
								paint = new Paint();
								paint.setColor(Color.RED);
								paint.setStrokeWidth(15);
								canvas.drawLine(lastX, lastY, x, y, paint);
							}
							
							// draw drawables at each point
							for (int i = 0; i < position.length; i += 2) {
								x = position[i];
								y = position[i + 1];

								icon.setBounds(x - offset, y - offset, x + offset, y + offset);
								icon.draw(canvas);
							}

							// draw labels (if applicable)
							if ((showUserLabels && item.getType().length() == 0) || (showPOILabels && item.getType().length() > 0)) {
								paint = new Paint();
								paint.setColor(Color.BLACK);
								paint.setTextSize(defaultFontSize);
								int width = getStringSize(label, paint, "x");

								// A label wider than three icon widths gets a text size found by
								// getTextSizeForWidth.
								if (width > maxFontWidth) { // resize text based on icon width
									paint.setTextSize(getTextSizeForWidth(label, maxFontWidth, new Paint()));
								}

								paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
								paint.setStrokeWidth(5);
								// A white shadow behind the black text keeps it readable over the
								// map.
								paint.setShadowLayer(10f, 0f, 0f, Color.WHITE); // create white background around text

								// write text on appropriate side of icon based on size and location
								if (x - getStringSize(label, paint, "x") / 2 < 0) { // off screen to the left
									canvas.drawText(label, x + offset, y + getStringSize(label, paint, "y") / 2, paint);
								} else if (getStringSize(label, paint, "x") / 2 + x > mapDrawable.getIntrinsicWidth()) { //off screen to the right
									canvas.drawText(label, x - iconSize / 2 - getStringSize(label, paint, "x"), y + getStringSize(label, paint, "y") / 2, paint);
								} else if (y - offset - getStringSize(label, paint, "y") / 2 < 0) { // off the top of the screen
									canvas.drawText(label, x - getStringSize(label, paint, "x") / 2, y + offset + getStringSize(label, paint, "y"), paint);
								} else
									canvas.drawText(label, x - getStringSize(label, paint, "x") / 2, y - offset, paint);
							}
						} else {
							logError("Could not draw icon for item " + item.getLabel());
						}
					}
				}
				
			}

			// The canvas has already written into the bitmap the view shows; postInvalidate asks
			// the view to redraw it and may be called from any thread.
			mapMarkedView.postInvalidate();
			
			Calendar now = Calendar.getInstance();
			log("update layout took " + (now.getTimeInMillis() - start.getTimeInMillis()) + " ms", Color.GREEN);
		}
	}

	/**
	 * Draws a path of pixels from navigateSource to navigateDestination
	 * If there is no path between the two points and the destination changed, a toast is shown
	 */
	private void updateNavigation() {
		if (navigateSource != null && navigateDestination != null) {
			if (mapBitmap != null) {
				// The search steps 20 unscaled pixels at a time and checks every pixel along each
				// step for walls.
				int blockSize = 20, grid = 1; // number of pixels per grid to check, number of blocks per grid point to check
				// The search counts as successful once a visited cell lies within 20 pixels of the
				// destination.
				int distanceBetweenSuccess = 20; // success distance
				Point start = navigateSource, end = new Point(navigateDestination.getPosition()[0], navigateDestination.getPosition()[1]);

				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(10);

				// class structure for quickly finding the shortest path
				class Pixel {
					public Point location;
					public int hops;
					
					public Pixel() {
						this.hops = -1;
						this.location = new Point(-1, -1);
					}
					
					public Pixel(int x, int y) {
						this();
						this.location = new Point(x, y);
					}
					
					public Pixel(int x, int y, int hops) {
						this();
						this.location = new Point(x, y);
						this.hops = hops;
					}
				}
				
				LinkedList<Pixel> queue = new LinkedList<Pixel>();
				Pixel startPixel = new Pixel (start.x, start.y, 0);
				// distance starts as the straight start-to-end gap. If that gap is already 20 or
				// less, the loop below never runs, currentPixel stays the start and the route is
				// found with no steps to draw.
				int distance = (int)(Math.sqrt(Math.pow(start.x - end.x, 2) + Math.pow(start.y - end.y, 2)));
				
				// Recovers the unscaled map size from the scaled drawable, for example 1026 /
				// 0.513 = 2000.
				int mapWidth = (int)(mapDrawable.getIntrinsicWidth() / mapScaleFactor);
				int mapHeight = (int)(mapDrawable.getIntrinsicHeight() / mapScaleFactor);

				// initialize pixelArray
				Pixel[][] pixelArray = new Pixel[mapWidth][mapHeight];
				Pixel currentPixel = startPixel;
				
				// hop limit
				int hopLimit = 75000;
				int hopLimitCounter = 0;
				
				// initialize queue
				if (start.x < mapWidth && start.y < mapHeight) {
					queue.add(startPixel);
				}

				// Breadth-first search: a FIFO queue with equal steps means the first cell to
				// reach the target does so in the fewest hops.
				while (distance > distanceBetweenSuccess && (!queue.isEmpty()) && hopLimitCounter < hopLimit) {
					hopLimitCounter++;
					currentPixel = queue.pop();
					int curHops = currentPixel.hops;
					Point curPoint = currentPixel.location;
					// Distance from the cell just taken from the queue to the destination; the
					// loop test uses it to stop.
					distance = (int)(Math.sqrt(Math.pow(curPoint.x - end.x, 2) + Math.pow(curPoint.y - end.y, 2)));
					pixelArray[curPoint.x][curPoint.y] = currentPixel;

					// create new pixels one grid unit in each cardinal direction
					Pixel left = new Pixel(curPoint.x - blockSize, curPoint.y, curHops + 1); // left
					Pixel right = new Pixel(curPoint.x + blockSize, curPoint.y, curHops + 1); // right
					Pixel top = new Pixel(curPoint.x, curPoint.y - blockSize, curHops + 1); // top
					Pixel bottom = new Pixel(curPoint.x, curPoint.y + blockSize, curHops + 1); // bottom

					// check for walls and that each pixel has not already been checked
					// if it can continue, add the pixel to the search queue
					if (left.location.x < mapWidth && left.location.x > 0 &&
							left.location.y < mapHeight && left.location.y > 0 &&
							pixelArray[left.location.x][left.location.y] == null) {
						
						// check for walls
						boolean wallInTheWay = false;
						// Samples pixels from the current cell toward the neighbour; a fully
						// opaque pixel that is not pure white counts as a wall, while white or
						// partly transparent pixels let the path through.
						for (int i = 0; i < blockSize && !wallInTheWay; i += grid) {
							// get rgba color of current pixel
							int px = mapBitmap.getPixel(curPoint.x - i, curPoint.y);

							// when checking colors, account for the potential of transparent neighbor pixels
							if ((Color.red(px) != 255 || Color.green(px) != 255 || Color.blue(px) != 255) &&
									Color.alpha(px) == 255) {
								wallInTheWay = true;
							}
						}
						
						if (!wallInTheWay) {
							queue.add(left);
							pixelArray[left.location.x][left.location.y] = currentPixel;
						}
					}
					
					if (right.location.x < mapWidth && right.location.x > 0 && 
							right.location.y < mapHeight && right.location.y > 0 && 
							pixelArray[right.location.x][right.location.y] == null) {
						boolean wallInTheWay = false;
						for (int i = 0; i < blockSize && !wallInTheWay; i += grid) {
							// get rgba color of current pixel
							int px = mapBitmap.getPixel(curPoint.x + i, curPoint.y);

							// when checking colors, account for the potential of transparent neighbor pixels
							if ((Color.red(px) != 255 || Color.green(px) != 255 || Color.blue(px) != 255) &&
									Color.alpha(px) == 255) {
								wallInTheWay = true;
							}
						}

						if (!wallInTheWay) {
							queue.add(right);
							pixelArray[right.location.x][right.location.y] = currentPixel;
						}
					}
					
					if (top.location.x < mapWidth && top.location.x > 0 &&
							top.location.y < mapHeight && top.location.y > 0 &&
							pixelArray[top.location.x][top.location.y] == null) {
						
						boolean wallInTheWay = false;
						for (int i = 0; i < blockSize && !wallInTheWay; i += grid) {
							// get rgba color of current pixel
							int px = mapBitmap.getPixel(curPoint.x, curPoint.y - i);

							// when checking colors, account for the potential of transparent neighbor pixels
							if ((Color.red(px) != 255 || Color.green(px) != 255 || Color.blue(px) != 255) &&
									Color.alpha(px) == 255) {
								wallInTheWay = true;
							}
						}

						if (!wallInTheWay) {
							queue.add(top);
							pixelArray[top.location.x][top.location.y] = currentPixel;
						}
					}
					
					if (bottom.location.x < mapWidth && bottom.location.x > 0 &&
							bottom.location.y < mapHeight && bottom.location.y > 0 &&
							pixelArray[bottom.location.x][bottom.location.y] == null) {
						boolean wallInTheWay = false;
						for (int i = 0; i < blockSize && !wallInTheWay; i += grid) {
							// get rgba color of current pixel
							int px = mapBitmap.getPixel(curPoint.x, curPoint.y + i);

							// when checking colors, account for the potential of transparent neighbor pixels
							if ((Color.red(px) != 255 || Color.green(px) != 255 || Color.blue(px) != 255) &&
									Color.alpha(px) == 255) {
								wallInTheWay = true;
							}
						}

						if (!wallInTheWay) {
							queue.add(bottom);
							pixelArray[bottom.location.x][bottom.location.y] = currentPixel;
						}
					}
				}
				
				// backtrack through pixelArray constructing the shortest path from the current location (currentPixel) to the destination (end)
				ArrayList<Pixel> path = new ArrayList<Pixel>();
				
				// Walks back from the final cell by finding, among the four cells one step away,
				// one whose hop count is one lower. Cells with 0 hops are never added, so the
				// start itself is not in the path.
				if (distance <= distanceBetweenSuccess) {
					int hops = currentPixel.hops;
					
					while (hops > 0) {
						path.add(currentPixel);
						Point curLoc = currentPixel.location;
						Pixel left = curLoc.x - blockSize >= 0 ? pixelArray[curLoc.x - blockSize][curLoc.y] : null;
						Pixel right = curLoc.x + blockSize < mapWidth ? pixelArray[curLoc.x + blockSize][curLoc.y] : null;
						Pixel top = curLoc.y - blockSize >= 0 ? pixelArray[curLoc.x][curLoc.y - blockSize] : null;
						Pixel bottom = curLoc.y + blockSize < mapHeight ? pixelArray[curLoc.x][curLoc.y + blockSize] : null;
						
						if (left != null && left.hops == hops - 1) {
							currentPixel = left;
						} else if (right != null && right.hops == hops - 1) {
							currentPixel = right;
						} else if (top != null && top.hops == hops - 1) {
							currentPixel = top;
						} else if (bottom != null && bottom.hops == hops - 1) {
							currentPixel = bottom;
						}
						
						hops--;
					}
					
					// Reversed into start-to-destination order, and the first segment is drawn
					// from the start point itself.
					Collections.reverse(path);
					Pixel previous = new Pixel(start.x, start.y);
					
					for (Pixel p : path) {
						Point segmentStart = new Point(previous.location.x, previous.location.y);
						Point segmentEnd = new Point(p.location.x, p.location.y);
						previous = p;
						
						// Segments are found in unscaled coordinates and multiplied by
						// mapScaleFactor to land on the displayed canvas, as 10-pixel black lines.
						canvas.drawLine(
								segmentStart.x * (float) mapScaleFactor, 
								segmentStart.y * (float) mapScaleFactor, 
								segmentEnd.x * (float) mapScaleFactor, 
								segmentEnd.y * (float) mapScaleFactor, 
								paint
								);
					}
				} else {
					// show cannot reach
					if (navigateDestination.getPosition()[0] != oldNavigateDestination.getPosition()[0] || 
							navigateDestination.getPosition()[1] != oldNavigateDestination.getPosition()[1])
						showToast("No path found!");
				}

				// The destination is remembered so "No path found!" is shown only when the
				// destination differs from the last routed one. This method runs on every map
				// items update.
				oldNavigateDestination.setPosition(navigateDestination.getPosition()[0], navigateDestination.getPosition()[1]);
			}
		}
	}
	
	/**
	 * Updates the view below the map with info about the selected map item
	 */
	private void updateDetailView() {
		// Always clears the panel, so a tap that hits nothing leaves it empty.
		detailsLL.removeAllViews();

		if (detailViewItem != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			params.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);

			// if there is an image, place that in the view and resize the view around it
			Bitmap icon = detailViewItem.getIcon();
			// With adjustViewBounds and equal minimum and maximum widths, the icon is shown 100
			// pixels wide with its aspect kept.
			int desiredIconWidth = iconSizeDetailsView;

			if (icon != null) {
				ImageView imageView = new ImageView(this);
				imageView.setImageBitmap(icon);
				imageView.setAdjustViewBounds(true);
				imageView.setMinimumWidth(desiredIconWidth);
				imageView.setMaxWidth(desiredIconWidth);

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				imageView.setLayoutParams(params);
				detailsLL.addView(imageView, params);
			}

			// create and place detailed text view
			TextView detailsTV = new TextView(this);
			// The item's text is rendered as HTML, and LinkMovementMethod makes any links in it
			// clickable.
			detailsTV.setText(Html.fromHtml(detailViewItem.toFriendlyString()));
			detailsTV.setMovementMethod(LinkMovementMethod.getInstance());
			detailsTV.setLayoutParams(params);
			detailsLL.addView(detailsTV, params);
		}
	}

	/**
	 * Null maps are ignored, leaving the current map and canvas in place.
	 */
	private void updateMap(Bitmap newMap) {
		if (newMap != null) {
			// determine map scale factor
			double scaleFactorWidth = screenSize.x * widthBufferFactor / newMap.getWidth();
			double scaleFactorHeight = screenSize.y * heightBufferFactor / newMap.getHeight();
			mapScaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
			log("set map scale factor to " + mapScaleFactor);
			// The scaled copy backs mapDrawable for display, then mapBitmap is pointed at the
			// original so the route search reads walls at scale 1.0.
			mapBitmap = Bitmap.createScaledBitmap(newMap, (int) (newMap.getWidth() * mapScaleFactor), (int) (newMap.getHeight() * mapScaleFactor), false);
			mapDrawable = new BitmapDrawable(getResources(), mapBitmap);

			// draw unmarked map to map bitmap and map drawable
			mapBitmap = newMap; // do navigation on non-scaled map at scaleFactor = 1.0
			int mapWidth = mapDrawable.getIntrinsicWidth();
			int mapHeight = mapDrawable.getIntrinsicHeight();
			// Icons are sized at 10% of the scaled map width.
			iconSize = (int) (mapWidth * iconSizeFactor);

			// A fresh bitmap and canvas are made for each map, so overlays disappear until the
			// next updateMapItems repaints them.
			mapMarkedBitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(mapMarkedBitmap);

			mapDrawable.setBounds(0, 0, mapWidth, mapHeight);
			mapDrawable.draw(canvas);

			// draw marked map to image view
			mapMarkedView.setImageBitmap(mapMarkedBitmap);
		}
	}

	private void updateStatus(String errorMessage) {
		status.setText(errorMessage);
	}

	/**
	 * Fetches every icon on one background thread. Each request has its own NullPointerException
	 * handler, so one failure leaves that field unchanged and the others still load. Button images
	 * are requested at 150x150 and map icons at iconSize.
	 */
	private void fetchIconsFromDB() {
		// fetch default user and POI icons
		Thread fetchIconsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				log("Getting icons from DB");
				
				try {
					poiBtnDrawable = new BitmapDrawable(getResources(), mapService.getIconPOIButton(150, 150));
				} catch (NullPointerException e) {
					logError("Could not fetch POI Button icon (null pointer)");
				}
				try {
					navigationBtnDrawable = new BitmapDrawable(getResources(), mapService.getIconNavigationButton(150, 150));
				} catch (NullPointerException e) {
					logError("Could not fetch Nav Button icon (null pointer)");
				}
				try {
					myPositionBitmap = mapService.getIconMyPosition(iconSize, iconSize);
				} catch (NullPointerException e) {
					logError("Could not fetch my position icon (null pointer)");
				}
				try {
					userPositionBitmap = mapService.getIconUserPosition(iconSize, iconSize);
				} catch (NullPointerException e) {
					logError("Could not fetch user position icon (null pointer)");
				}
				try {
					poiDefaultBitmap = mapService.getIconPOIDefault(iconSize, iconSize);
				} catch (NullPointerException e) {
					logError("Could not fetch POI default icon (null pointer)");
				}
				try {
					userDefaultBitmap = mapService.getIconUserDefault(iconSize, iconSize);
				} catch (NullPointerException e) {
					logError("Could not fetch user default icon (null pointer)");
				}
				try {
					selectionDefaultBitmap = mapService.getIconSelectionDefault(iconSize, iconSize);
				} catch (NullPointerException e) {
					logError("Could not fetch selection default icon (null pointer)");
				}
				try {
					navigationDestinationDefaultBitmap = mapService.getIconNavigationDestinationDefault(iconSize, iconSize);
				} catch (NullPointerException e) {
					logError("Could not fetch navigation destination default icon (null pointer)");
				}
				log("Done getting icons from DB", Color.GREEN);
			}
		});
		fetchIconsThread.start();
	}

	
	
	
	

	/*
	 * Logging and Viewing Methods
	 */
	private void log(String logStr, int color) {
		// Logs when no service is held or the service has logging on. RED maps to error, GREEN to
		// info, YELLOW to warn, BLUE to debug and anything else to verbose; non-red messages are
		// also copied to CrashReporter.
		if (mapService == null || mapService.getLoggingEnabled()) {
			switch(color) {
			case Color.RED:
				Log.e(logTagApp, logTag + logStr);
				break;
			case Color.GREEN:
				Log.i(logTagApp, logTag + logStr);
				break;
			case Color.YELLOW:
				Log.w(logTagApp, logTag + logStr);
				break;
			case Color.BLUE:
				Log.d(logTagApp, logTag + logStr);
				break;
			default:
				Log.v(logTagApp, logTag + logStr);
				break;
			}
			
			if (color != Color.RED) {
				CrashReporter.addLog(logTag + logStr);
			}
		}
	}

	private void log(String logStr) {
		log(logStr, Color.BLACK);
	}

	/**
	 * Error messages are added to CrashReporter here rather than in log, so they are recorded even
	 * when logging is off.
	 */
	private void logError(String logStr) {
		log(logStr, Color.RED);
		CrashReporter.addLog(logTag + logStr);
	}

	/**
	 * Always a long toast; centre it on screen only when asked.
	 */
	private void showToast(String s, boolean center) {
		Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}

		toast.show();
	}

	private void showToast(String s) {
		showToast(s, false);
	}

	
	
	
	
	
	/*
	 * Camera, File, and Permissions Methods
	 */
	private boolean captureImage() {
		// Reserves a file path and asks the camera app to write the photo there; returns false if
		// createImageFile throws IOException.
		boolean result;
		try {
			File imageFile = createImageFile();
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(takePictureIntent, ACTION_CODE_CAPTURE_IMAGE);
			result = true;
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp;
		File image = new File(getAlbumDir() + "/" + imageFileName + JPEG_FILE_SUFFIX);

		currentPhotoPath = image.getAbsolutePath();
		return image;
	}

	private File getAlbumDir() {
		// Uses the Camera folder under the public DCIM directory; mkdir's result is not checked,
		// and an existing folder is simply reused.
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		storageDir.mkdir();

		return storageDir;
	}

	/**
	 * Hides the soft keyboard for the window that holds the given view.
	 */
	private void hideKeyboard(View view) {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	
	
	
	
	
	/*
	 * Utility Methods
	 */
	@SuppressLint("NewApi")
	private int getScreenSize(String dim) {
		// "x", in any case, returns the display width in pixels; any other value returns the
		// height.
		Display display = getWindowManager().getDefaultDisplay();
		int size = 0;

		Point p = new Point();
		display.getSize(p);

		if (dim.equalsIgnoreCase("x")) {
			size = p.x;
		} else {
			size = p.y;
		}

		return size;
	}

	/**
	 * Returns the width or height of the bounding box that the drawn glyphs cover, which can be
	 * smaller than the text's advance width.
	 */
	private int getStringSize(String stringStr, Paint p, String dim) {
		Rect bounds = new Rect();
		p.getTextBounds(stringStr, 0, stringStr.length(), bounds);
		int width = bounds.width();
		int height = bounds.height();

		return (dim.equalsIgnoreCase("x")) ? width : height;
	}

	/**
	 * Raises the text size one step at a time from 1 until the measured width reaches
	 * desiredWidth; if the text measures 6 pixels per unit of size and the width is 300, the
	 * result is 50. Null or empty text returns the paint's current size.
	 */
	private int getTextSizeForWidth(String desiredText, int desiredWidth, Paint paint) {
		int result;
		if (desiredText != null && desiredText.length() != 0) {
			int textSize = 0;
			
			do {
				textSize++;
				paint.setTextSize(textSize);
			} while (paint.measureText(desiredText) < desiredWidth);
			
			result = textSize;
		} else {
			result = (int) paint.getTextSize();
		}
		
		return result;
	}
	
	/**
	 * Resamples/Resizes an image to fit the width specified by targetWidth
	 * @param imageFile
	 * @param targetWidth
	 * @return
	 */
	private Bitmap getBitmapFromFile(String imageFile, int targetWidth) {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// A first decode at half size gives the width, and a second decode from the file uses a
		// sample size of 2*(width/target+1). For 4000 pixels wide and a target of 500, the first
		// decode gives 2000 and the second asks for a sample size of 2*(4+1) = 10. Returns null if
		// the file cannot be decoded.
		bmOptions.inSampleSize = 2;
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile, bmOptions);

		if (bitmap != null) {
			// Determine how much to scale down the image
			int scaleFactor = bitmap.getWidth() / targetWidth + 1;

			// Decode the image file into a Bitmap sized to fill the view
			bmOptions.inSampleSize = 2 * scaleFactor;
			bitmap = BitmapFactory.decodeFile(imageFile, bmOptions);

			try {
				// Builds a matrix from the EXIF orientation tag and applies it with filtering; if
				// EXIF cannot be read, the decoded bitmap is returned as it is.
				ExifInterface exif = new ExifInterface(imageFile);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				Matrix matrix = new Matrix();
				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.setScale(-1f, 1f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.setRotate(180f);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.setScale(1f, -1f);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.setRotate(90f);
					matrix.setScale(-1f, 1f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.setRotate(90f);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.setRotate(-90f);
					matrix.setScale(-1f, 1f);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.setRotate(-90f);
					break;
				default:
					break;
				}
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (IOException e) {

			}
		}

		return bitmap;
	}

	/**
	 * Return scaled drawable
	 * @param drawable
	 * @param inWidth
	 * @param inHeight
	 * @return
	 */
	private Drawable scaleDrawable(Drawable drawable, int inWidth, int inHeight) {
		// Converts the dp targets to pixels and picks one uniform scale so the aspect is kept;
		// only the bounds change, and the same drawable is returned. At density 2, 50dp gives 100
		// pixels, and a 150x150 drawable gets the height ratio 0.667 and bounds of 100x100. A
		// dimension exactly equal to its target matches no branch and keeps the scale at 1.
		float newWidth = getPixels(inWidth);
		float newHeight = getPixels(inHeight);
		int currWidth = drawable.getIntrinsicWidth();
		int currHeight = drawable.getIntrinsicHeight();
		float scale = 1;
		int diff = (int)(Math.abs(currWidth - newWidth) - Math.abs(currHeight - newHeight));

		if (currWidth > newWidth && currHeight > newHeight) {// current > scaled
			// larger img (in both dimensions)
			if (diff > 0) {
				scale = newWidth / currWidth;
			} else {
				scale = newHeight / currHeight;
			}
		} else if (currWidth > newWidth && currHeight < newHeight) {
			// img with large width
			scale = newWidth / currWidth;
		} else if (currWidth < newWidth && currHeight > newHeight) {
			// img with large height
			scale = newHeight / currHeight;
		} else if (currWidth < newWidth && currHeight < newHeight) {
			// smaller img (in both dimensions)
			if (diff > 0) {
				scale = newHeight / currHeight;
			} else {
				scale = newWidth / currWidth;
			}
		}

		Rect bounds = new Rect(0, 0, (int) (currWidth * scale),
				(int) (currHeight * scale));
		drawable.setBounds(bounds);
		return drawable;
	}

	private float getPixels(int dp) {
		// convert dp to pixels
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		return pixels;
	}

	/**
	 * Circle with text: a centre, radius, text and two colours, with drawing and point-in-circle
	 * tests.
	 */
	private class Circle {
		private Point center = new Point();
		private int radius = 0;
		private String text = "";
		private int circleColor = 0, textColor = 0;

		public Circle() { }
		
		public Circle(int x, int y, int radius) {
			this.center.x = x;
			this.center.y = y;
			this.radius = radius;
		}

		public Circle(String text) {
			this.text = text;
		}

		public Circle(String text, int x, int y, int radius) {
			this.center.x = x;
			this.center.y = y;
			this.text = text;
			this.radius = radius;
		}
		
		public Circle(String text, int x, int y, int radius, int circleColor, int textColor) {
			this.center.x = x;
			this.center.y = y;
			this.text = text;
			this.radius = radius;
			this.circleColor = circleColor;
			this.textColor = textColor;
		}

		public String getText() {
			return this.text;
		}
		
		public int getX() {
			return this.center.x;
		}

		public int getY() {
			return this.center.y;
		}

		public void setX(float x) {
			this.center.x = (int) x;
		}

		public void setY(float y) {
			this.center.y = (int) y;
		}

		public void setCenter(float x, float y) {
			this.setX(x);
			this.setY(y);
		}
		
		public int getRadius() {
			return this.radius;
		}
		
		public void setColor(int color) {
			this.circleColor = color;
		}
		
		public void drawCircle(Canvas cnvs, Paint paint) {
			// Draws only when the activity's canvas field and the paint are non-null; the text
			// size is fitted to the radius and the text is centred on the middle of the circle.
			if (canvas != null && paint != null) {
				paint.setColor(circleColor);
				cnvs.drawCircle(this.center.x, this.center.y, this.radius, paint);
				paint.setColor(textColor);
				paint.setTextSize(getTextSizeForWidth(text, this.radius, new Paint()));
				cnvs.drawText(this.text, this.center.x - getStringSize(this.text, paint, "x") / 2, this.center.y + getStringSize(this.text, paint, "y") / 2, paint);
			}
		}

		public void drawCircle(Canvas cnvs, Paint paint, int circleColor, int textColor) {
			// Same as the other overload but keeps the paint's current text size.
			if (canvas != null && paint != null) {
				paint.setColor(circleColor);
				cnvs.drawCircle(this.center.x, this.center.y, this.radius, paint);
				paint.setColor(textColor);
				cnvs.drawText(this.text, this.center.x - getStringSize(this.text, paint, "x") / 2, this.center.y + getStringSize(this.text, paint, "y") / 2, paint);
			}
		}
		
		/**
		 * 
		 * @param x
		 * @param y
		 * @return true if the point X, Y would be in the bounds of the circle
		 */
		public boolean inCircle(float x, float y) {
			// A point is inside when x lies within the radius of the centre and y lies within the
			// circle's half-height at that x. For centre (0,0), radius 5 and point (3,4), the
			// half-height is sqrt(25-9) = 4, and 4 is not above it, so points on the edge count as
			// inside.
			boolean inCircle = true;
			
			if (x > this.center.x + this.radius ||
					x < this.center.x - this.radius ||
					y > this.center.y + Math.pow(this.radius * this.radius - (x - this.center.x) * (x - this.center.x), 0.5) ||
					y < this.center.y - Math.pow(this.radius * this.radius - (x - this.center.x) * (x - this.center.x), 0.5)) {
				inCircle = false;
			}
			
			return inCircle;
		}
	}

	/**
	 * Auto-complete field that shows suggestions without typing: enoughToFilter accepts any text
	 * length, gaining focus runs the filter at once on the current text, and onCheckIsTextEditor
	 * returning false tells the input method system it is not a text editor.
	 */
	public class InstantAutoCompleteTextView extends AutoCompleteTextView {
		public InstantAutoCompleteTextView(Context context) {
			super(context);
		}

		public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public InstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public boolean enoughToFilter() {
			return true;
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			if (focused) {
				performFiltering(getText(), 0);
			}
		}

		@Override
		public boolean onCheckIsTextEditor() {
			return false;
		}
	}
}
