/*
 * Shows live orientation, device axes, global acceleration, velocity, position and step count from
 * a bound sensor service, along with a small compass image. onResume starts and binds the service;
 * when the binding arrives and the screen is in listening state, motion recording starts together
 * with refreshTimer. Each time the timer finishes it reads all values from the service, redraws
 * the compass into a fixed bitmap, updates the text views and restarts itself while listening, so
 * it acts as a refresh loop of about 100 ms. onPause and the listen button stop recording and
 * cancel the timer, and listening decides whether a later connection resumes them.
 */
package com.example.wifimapping.debug;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifimapping.Map;
import com.example.wifimapping.R;
import com.example.wifimapping.SettingsAccnt;
import com.example.wifimapping.SettingsDev;
import com.example.wifimapping.utils.SensorService;

public class MotionDebugger extends ActionBarActivity{
	/***********************************
	 * UI Elements
	 */
	private TextView status;
	/**
	 * Its label doubles as state: listenButton compares the text with the pause and resume strings
	 * to decide what a click does.
	 */
	private Button listenButton;
	private TextView orientationTV;
	private ImageView orientationIV;
	private TextView deviceAxesTV;
	private TextView motionTV;
	
	/***********************************
	 * Variables
	 */
	
	//Booleans
	private boolean sensorServiceConnected;

	/**
	 * Set by onCreate and the listen button; read when the service connects and at the end of each
	 * refresh to decide whether to carry on.
	 */
	private boolean listening;
	
	// Objects
	private SensorService sensorService;
	/**
	 * Restarted from its own onFinish, so it loops until cancelled or until listening turns false.
	 */
	private CountDownTimer refreshTimer;
	/**
	 * Fixed-size bitmap that orientationCanvas draws into; each refresh redraws it in place.
	 */
	private Bitmap orientationBitmap;
	private Canvas orientationCanvas;
	/**
	 * Side length in pixels of both the bitmap and the image view, set to 250 in onCreate.
	 */
	private int orientationIVSize;
	
	/********************************************************
	 *	Service Connections 
	 ********************************************************/
	
	private ServiceConnection sensorServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service){
			//We've bound to LocalService, cast the IBinder and get LocalService instance
			SensorService.LocalBinderSensorService binder = (SensorService.LocalBinderSensorService) service;
			// The cast works only for the service's in-process local binder.
			sensorService = binder.getService();
			sensorServiceConnected = true;
			log("Connected to sensorService");
			updateStatus("Connected to Sensor Service");
			// Called on every connection, before the listening check.
			sensorService.stopBroadcastData();
			// Resumes what onPause stopped: unless the user had paused, recording and refreshes
			// restart with the new binding.
			if (listening){
				sensorService.startRecordMotion();
				refreshTimer.start();
			}//if
		}//onServiceConnected
		@Override
		public void onServiceDisconnected(ComponentName className){
			log("Disconnected from sensorService");
			updateStatus("Disconnected from Sensor Service");
			// sensorService keeps its reference; onResume binds again because this flag is false.
			sensorServiceConnected = false;
		}//onServiceDisconnected
	};//sensorServiceConnection
	
	
	/******************************************************
	 * Activity Life Cycle 
	 ******************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_debugger);
		
		// 1) Instantiate UI Elements
		status = (TextView) findViewById(R.id.motion_debug_tv_status);
		listenButton = (Button) findViewById(R.id.motion_debug_btn_listen);
		orientationTV = (TextView) findViewById(R.id.motion_debug_tv_orientation);
		orientationIV = (ImageView) findViewById(R.id.motion_debug_iv_orientation);
		deviceAxesTV = (TextView) findViewById(R.id.motion_debug_tv_deviceAxes);
		motionTV = (TextView) findViewById(R.id.motion_debug_tv_motion);
		
		// 2) Initialize variables
		listenButton.setText(getString(R.string.motion_debug_btn_listen_pause));
		// The screen starts in listening state with the pause label shown, so recording begins as
		// soon as the service connects.
		listening = true;
		orientationIVSize = 250;
		// ARGB_8888 includes an alpha channel, which the CLEAR fill at each refresh uses to blank
		// the image.
		orientationBitmap = Bitmap.createBitmap(orientationIVSize, orientationIVSize, Bitmap.Config.ARGB_8888);
		orientationIV.setImageBitmap(orientationBitmap);
		// adjustViewBounds must be on for the maximum width and height to apply; with minimum and
		// maximum both 250 the view keeps the bitmap's size.
		orientationIV.setAdjustViewBounds(true);
		orientationIV.setMinimumWidth(orientationIVSize);
		orientationIV.setMaxWidth(orientationIVSize);
		orientationIV.setMinimumHeight(orientationIVSize);
		orientationIV.setMaxHeight(orientationIVSize);
		// Drawing on this canvas writes into orientationBitmap, which the image view shows.
		orientationCanvas = new Canvas(orientationBitmap);
		
		//2.1) Refresh Timer
		refreshTimer = new CountDownTimer(100,50000){
			@Override
			public void onFinish(){
				// Reads every value from the service in one go; refreshTimer is started only after
				// sensorService is set, in onServiceConnected or by the listen button, which
				// returns while the service is null.
				float[] mOrientation = sensorService.getRollPitchYaw();
				// Global north and south unit vectors converted into device coordinates; their
				// first two parts place the compass arrows.
				float[] mNorth       = sensorService.convertToLocal(new float[]{0f,1f,0f});
				float[] mSouth       = sensorService.convertToLocal(new float[]{0f,-1f,0f});
				// The other direction: each device axis expressed in global coordinates, printed
				// as the axis rows below.
				float[] mAxX         = sensorService.convertToGlobal(new float[]{1f,0f,0f});
				float[] mAxY         = sensorService.convertToGlobal(new float[]{0f,1f,0f});
				float[] mAxZ         = sensorService.convertToGlobal(new float[]{0f,0f,1f});
				float[] mAccl        = sensorService.getAccelerationGlobal();
				float[] mVelo        = sensorService.getVelocityGlobal();
				float[] mPosi        = sensorService.getPositionGlobal();
				int mSteps           = sensorService.getSteps();
				
				
				//Print Orientation:
				String orientation = "Orientation (deg):";
				int nadeg = 4;
				// SensorManager.getOrientation order: azimuth, pitch, roll. Radians to degrees; e.g.
				// 1.5708 rad gives 90.0.
				orientation+="\n  Azimuth: \t"+SensorService.round((mOrientation[0]*180F/Math.PI),nadeg);//PI = 180 deg
				orientation+="\n  Pitch: \t"+SensorService.round((mOrientation[1]*180F/Math.PI),nadeg);
				orientation+="\n  Roll: \t"+SensorService.round((mOrientation[2]*180F/Math.PI),nadeg);
				
				//Print Device axes in global frame
				String deviceAxes = "Device axes in terms of global <x,y,z>:";
				// Axis components are rounded to 3 places; the motion values further down are
				// printed unrounded.
				int nc = 3;
				deviceAxes+="\n  <1,0,0> = < "+SensorService.round(mAxX[0],nc)+", "+SensorService.round(mAxX[1],nc)+", "+SensorService.round(mAxX[2],nc) +" >";
				deviceAxes+="\n  <0,1,0> = < "+SensorService.round(mAxY[0],nc)+", "+SensorService.round(mAxY[1],nc)+", "+SensorService.round(mAxY[2],nc) +" >";
				deviceAxes+="\n  <0,0,1> = < "+SensorService.round(mAxZ[0],nc)+", "+SensorService.round(mAxZ[1],nc)+", "+SensorService.round(mAxZ[2],nc) +" >";
				
				
				//Print Acceleration Values
				String acceleration = "Device acceleration in global frame:";
				acceleration+="\n  X: \t"+mAccl[0];
				acceleration+="\n  Y: \t"+mAccl[1];
				acceleration+="\n  Z: \t"+mAccl[2];
			
				//Print Velocity Values
				String velocity = "Device velocity in global frame:";
				velocity+="\n  X: \t"+mVelo[0];
				velocity+="\n  Y: \t"+mVelo[1];
				velocity+="\n  Z: \t"+mVelo[2];
				
				//Print Position Values
				String position = "Device position in global frame:";
				position+="\n  X: \t"+mPosi[0];
				position+="\n  Y: \t"+mPosi[1];
				position+="\n  Z: \t"+mPosi[2];
				
				//Print Steps
				String steps = "Steps taken: "+mSteps;
				
				//Draw Compass
				orientationCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				int w = orientationIVSize;
				int h = orientationIVSize;
				int cx_north = w/2;
				int cy_north = h/2;
				// Arrow length is 90% of the half-size in integer maths: 250/2 = 125, 125*9 =
				// 1125, /10 = 112. For north = <0,1,..> the tip lands at (125, 125-112) = (125,
				// 13); y is subtracted because bitmap y grows downward.
				int mx_north = (int)(cx_north + mNorth[0]*(w/2*9/10));
				int my_north = (int)(cy_north - mNorth[1]*(h/2*9/10));
				int cx_south = w/2;
				int cy_south = h/2;
				int mx_south = (int)(cx_south + mSouth[0]*(w/2*9/10));
				int my_south = (int)(cy_south - mSouth[1]*(h/2*9/10));
				//Border
				Paint border = new Paint();
				border.setColor(Color.BLACK);
				border.setStrokeWidth(4);
				// Four lines of width 4 along the edges frame the image.
				orientationCanvas.drawLine(0,0,w,0,border);
				orientationCanvas.drawLine(0,0,0,h,border);
				orientationCanvas.drawLine(w,0,w,h,border);
				orientationCanvas.drawLine(0,h,w,h,border);
				//Arrows
				Paint red = new Paint();
				red.setColor(Color.RED);
				red.setStrokeWidth(10);
				// North is drawn red and south blue, both from the centre; the 12 px black dot
				// then covers their shared start.
				orientationCanvas.drawLine(cx_north,cy_north,mx_north,my_north,red);
				Paint blue = new Paint();
				blue.setColor(Color.BLUE);
				blue.setStrokeWidth(10);
				orientationCanvas.drawLine(cx_south,cy_south,mx_south,my_south,blue);
				//Circle
				Paint middle = new Paint();
				middle.setColor(Color.BLACK);
				orientationCanvas.drawCircle(cx_north,cy_north,12,middle);
				
				//Update Views
				orientationIV.setImageBitmap(orientationBitmap);
				orientationTV.setText(orientation);
				deviceAxesTV.setText(deviceAxes);
				// Acceleration, velocity, position and steps share one text view, one block after
				// another.
				motionTV.setText(acceleration+"\n"+velocity+"\n"+position+"\n"+steps);
				
				//recursive
				if (listening)
					refreshTimer.start();
			}//onFinish
			@Override
			public void onTick(long millisUntilFinished){
				return;//do nothing
			}//onTick
		};//refreshTimer

	}//onCreate
	@Override
	public void onResume(){
		super.onResume();
		
		// Start and bind the service (this activity binds)
		// start service
		Intent startIntentSensorService = new Intent(this, SensorService.class);
		// Started as well as bound; the bind below happens only without a live connection, e.g.
		// after onPause has unbound and cleared the flag.
		startService(startIntentSensorService);
		
		// bind to service (again after onPause unbound it)
		if (sensorService == null || !sensorServiceConnected){
			// Kept false until onServiceConnected sets it.
			sensorServiceConnected = false;
			log("Binding to sensorService");
			updateStatus("Connecting to Sensor Service...");
			Intent intentSensorService = new Intent(this, SensorService.class);
			bindService(intentSensorService, sensorServiceConnection, Context.BIND_AUTO_CREATE);
		}// if
	}//onResume
	
	
	
	/******************************************************
	 * Action Bar 
	 ******************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The developer-mode preference is read on each menu build; true adds the developer menu
		// after the main one.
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
		// Each case starts the matching screen; this class is among them under
		// action_debug_motion.
		case R.id.action_settings_dev:
			Intent intentSettingsDev = new Intent(MotionDebugger.this, SettingsDev.class);
			MotionDebugger.this.startActivity(intentSettingsDev);
			break;
		case R.id.action_debug_wifi:
			Intent intentWiFiDebugger = new Intent(MotionDebugger.this, WiFiDebugger.class);
			MotionDebugger.this.startActivity(intentWiFiDebugger);
			break;
		case R.id.action_debug_sensors:
			Intent intentSensorDebugger = new Intent(MotionDebugger.this, SensorDebugger.class);
			MotionDebugger.this.startActivity(intentSensorDebugger);
			break;
		case R.id.action_debug_motion:
			Intent intentMotionDebugger = new Intent(MotionDebugger.this, MotionDebugger.class);
			MotionDebugger.this.startActivity(intentMotionDebugger);
			break;
		case R.id.action_debug_map:
			Intent intentMapDebugger = new Intent(MotionDebugger.this, MapDebugger.class);
			MotionDebugger.this.startActivity(intentMapDebugger);
			break;
		case R.id.action_map:
			Intent intentMap = new Intent(MotionDebugger.this, Map.class);
			MotionDebugger.this.startActivity(intentMap);
			break;
		case R.id.action_settings_accnt:
			Intent intentSettingsAccnt = new Intent(MotionDebugger.this, SettingsAccnt.class);
			MotionDebugger.this.startActivity(intentSettingsAccnt);
			break;
		default:
			break;
		}//switch
		// All items still reach the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}//onOptionsItemSelected
	
	@Override
	public void onPause(){
		// Recording and the timer stop whenever a service reference exists, even after the
		// connection dropped; unbinding happens only while connected.
		if (sensorService != null){
			sensorService.stopRecordMotion();
			refreshTimer.cancel();
		}//if
		if (sensorService != null && sensorServiceConnected){
			unbindService(sensorServiceConnection);
			// sensorService is kept; onResume sees the false flag and binds again.
			sensorServiceConnected = false;
		}//if
		super.onPause();
	}//onPause
	
	
	
	/*******************************************************	
	 * UI Elements 
	 *******************************************************/
	public void listenButton(View view){
		//nothing to pause or resume before the service is bound
		if (sensorService == null)
			return;
		String listen = getString(R.string.motion_debug_btn_listen_resume);
		String pause = getString(R.string.motion_debug_btn_listen_pause);
		// The current label tells which state the screen is in; a label matching neither string
		// leaves everything unchanged.
		String curr = listenButton.getText().toString();
		if (curr.equals(pause)){//if running, clicking will pause
			refreshTimer.cancel();
			sensorService.stopRecordMotion();
			listenButton.setText(listen);
			// With listening false, a later connection in onServiceConnected does not restart
			// recording or the timer.
			listening = false;
		}else if (curr.equals(listen)){//if paused, clicking will play
			sensorService.startRecordMotion();
			refreshTimer.start();
			listenButton.setText(pause);
			// With listening true, the next connection after an onResume rebind restarts both.
			listening = true;
		}//if/else
	}//listenButton
	
	//Status
	private void updateStatus(String message){
		status.setText(message);
		return;
	}//updateStatus
	
	//Log
	private void log(String message){
		// Level 0 means no indent.
		log(message,0);
	}//log
	/**
	 * Indents the message by tabLevel spaces, including each line after a newline; e.g. tabLevel 2
	 * and "a\nb" log "  a\n  b". Always logs at info level under a fixed tag and prefix.
	 */
	private void log(String message, int tabLevel){
		String tab = "";
		for(int x=0;x<tabLevel;x++)
			tab+=" ";
		Log.i("WiFiLog","MapScreen: "+tab+message.replace("\n","\n"+tab));
		return;
	}//log
	//Alerts
	private void showToast(String message){
		Toast.makeText(MotionDebugger.this, message, Toast.LENGTH_SHORT).show();
	}//showToast
}//EOF
