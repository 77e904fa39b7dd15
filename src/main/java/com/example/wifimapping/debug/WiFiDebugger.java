/*
 * Drives a Wi-Fi debugging screen that lists scanned access points as tappable text rows and
 * tracks which one the user selected and which one the device is connected to. It lets the user
 * switch Wi-Fi on or off, scan, join or leave an open network, and time a text download. Three
 * broadcast receivers, registered in onStart and removed in onStop, react to scan results, radio
 * state changes and connectivity changes. Access points are matched through "SSID: BSSID" label
 * strings that getLabel builds and that isSameAP and isSameSSID split apart again. Every path ends
 * in updateUI, which rebuilds row styling, colors, button states and the detail text from the
 * current fields and the WifiManager.
 */
package com.example.wifimapping.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wifimapping.Map;
import com.example.wifimapping.R;
import com.example.wifimapping.SettingsAccnt;
import com.example.wifimapping.SettingsDev;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The view fields are filled in onCreate after setContentView, and the receivers and updateUI rely
 * on them being set before onStart registers anything.
 */
public class WiFiDebugger extends ActionBarActivity
  {

//===== Layout Objects
  private LinearLayout wifiListLL = null;
  private Button scanButton = null;
  private Button getDataButton = null;
  private Button connectButton = null;
  private Button enableButton = null;
  private TextView dataTV = null;

//===== WiFi Objects
  private WifiManager wifiManager = null;
  /**
   * Latest scan results, sorted by label and replaced on each scan broadcast; row click handlers
   * search it to map a row's text back to a ScanResult.
   */
  private List<ScanResult> wifiList = null;

//===== Timers
  private CountDownTimer updateTextTimer;

//===== Variables
  private ScanResult selectedAP;
  /**
   * Label of the last Wi-Fi connection seen by receiverWifiConnected, or null when there is none;
   * it lets that receiver refresh only when the connection actually changes.
   */
  private String connectedAP;
  /**
   * Text handed over from the getData worker thread; updateUI shows it once and then resets it to
   * "".
   */
  private String webText;

  /**
   * Refreshes on radio state changes so the enable button text and the scan and connect buttons
   * follow the radio.
   */
  private BroadcastReceiver receiverWifiState = new BroadcastReceiver()
    {
    @Override
    public void onReceive(Context c, Intent intent)
      {
      if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
        updateUI();
      }
    };

  private BroadcastReceiver receiverWifiConnected = new BroadcastReceiver()
    {
    @Override
    public void onReceive(Context c, Intent intent)
      {
      if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
        WifiInfo connectedWifi = wifiManager.getConnectionInfo();
        // A BSSID made up only of '0' and ':' characters leaves an empty string once those are
        // stripped, so it is treated the same as a null BSSID.
        boolean invalidBSSID = connectedWifi.getBSSID() == null || connectedWifi.getBSSID().replace("0", "").replace(":", "").trim().length() == 0;
        boolean isWifi = !invalidBSSID && connectedWifi.getBSSID() != null;
        if (isWifi)
          {
          String apLabel = getLabel(connectedWifi);
          // isSameAP removes quote characters before comparing, so a quoted SSID from WifiInfo
          // still matches the stored label, and only a real change of network or BSSID triggers a
          // refresh.
          if (!isSameAP(apLabel, connectedAP))
            // Wifi connection changed
            updateUI();
          // Stored after the comparison so the next broadcast is compared against this connection.
          connectedAP = apLabel;
          }
        else
          {
          // Refreshes only on the switch from connected to not connected, not on every later
          // broadcast that carries no Wi-Fi connection.
          if (connectedAP != null)
            {
            // Was previously connected to a network
            connectedAP = null;
            updateUI();
            }
          }
        }
      }
    };

  private BroadcastReceiver receiverWifiScan = new BroadcastReceiver()
    {
    @Override
    public void onReceive(Context c, Intent intent)
      {
      if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
        wifiList = wifiManager.getScanResults();
        // Sorting on the whole label orders rows by SSID text first, then by BSSID for access
        // points that share a name.
        Collections.sort(wifiList, new Comparator<ScanResult>()
          {
          @Override
          public int compare(ScanResult a, ScanResult b)
            {
            return getLabel(a).compareTo(getLabel(b));
            }
          }
        );
        // Re-enables the button that wifiScan disabled while the scan was pending.
        scanButton.setEnabled(true);

        for (ScanResult ap : wifiList)
          {
          // If AP not currently in the GUI list, add it
          boolean foundAP = false;
          // Rows are matched by label, so an access point reported again by a later broadcast gets
          // no second row; wifiScan clears the rows before a fresh scan.
          for (int i = 0; i < wifiListLL.getChildCount(); i++)
            {
            String tvAP = ((TextView)wifiListLL.getChildAt(i)).getText().toString();
            if (isSameAP(tvAP, getLabel(ap)))
              foundAP = true;
            }
          if (!foundAP)
            {
            TextView tv = new TextView(WiFiDebugger.this);
            tv.setText(getLabel(ap));
            tv.setOnClickListener(new View.OnClickListener()
              {
              @Override
              public void onClick(View v)
                {
                TextView tv = (TextView) v;
                log("clicked <" + tv.getText() + ">");
                String selectedAPText = tv.getText().toString();
                ScanResult tvAP = null;
                // The handler looks the access point up in wifiList when clicked rather than
                // capturing it, so it uses the newest results; if nothing matches, selectedAP
                // becomes null.
                for (ScanResult ap : wifiList)
                  if (isSameAP(selectedAPText, getLabel(ap)))
                    tvAP = ap;
                selectedAP = tvAP;
                updateUI();
                }
              });
            /*
              Layout Params
            */
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int)getResources().getDimension(R.dimen.activity_vertical_margin_half), 0, (int)getResources().getDimension(R.dimen.activity_vertical_margin_half));
            wifiListLL.addView(tv, params);
            }
          }
        // New rows have default styling until this refresh colors them and marks the selection.
        updateUI();
        }
      }
    };

  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);

    // Show layout
    setContentView(R.layout.activity_wi_fi_debugger);

    // Get the Wi-Fi manager
    wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

    // Initialize variables
    selectedAP = null;

    // Get pointers to layout objects
    scanButton = (Button)findViewById(R.id.debug_button_scan);
    wifiListLL = (LinearLayout)findViewById(R.id.debug_ll_list);
    enableButton = (Button)findViewById(R.id.debug_button_enable);
    connectButton = (Button)findViewById(R.id.debug_button_connect);
    getDataButton = (Button)findViewById(R.id.debug_button_getData);
    dataTV = (TextView)findViewById(R.id.debug_tv_data);

    // Create timers
    updateTextTimer = new CountDownTimer(10, 10)
      {
      @Override public void onTick(long millisUntilFinished) { }
      @Override public void onFinish() { updateUI(); }
      };
    // Initialize Variables
    webText = "";
    }

  @Override
  protected void onStart()
    {
    super.onStart();

    // Register receivers and initialize layout
    registerReceiver(receiverWifiScan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    registerReceiver(receiverWifiState, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    registerReceiver(receiverWifiConnected, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    updateUI();
    }

  @Override
  protected void onStop()
    {
    // Unregister receivers
    try { unregisterReceiver(receiverWifiScan); } catch (IllegalArgumentException e) {}
    try { unregisterReceiver(receiverWifiState); } catch (IllegalArgumentException e) {}
    try { unregisterReceiver(receiverWifiConnected); } catch (IllegalArgumentException e) {}

    // Stop the activity
    super.onStop();
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
    {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);

    // Developer Mode -- show developer menu if true in settings
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    // The developer menu is added only when the preference is true; a missing preference counts as
    // false.
    boolean devMode = sharedPref.getBoolean(getString(R.string.settings_key_misc_developerMode), false);
    if (devMode)
      getMenuInflater().inflate(R.menu.menu_dev, menu);
    return true;
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    switch (item.getItemId())
      {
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
      }
    return super.onOptionsItemSelected(item);
    }

  private void updateUI()
    {
    // Check for a connected AP
    boolean isConnectedAP = connectedAP != null;

    // Is Wi-Fi enabled?
    boolean wifiEnabled = false;
    // Any state other than the four listed leaves wifiEnabled false.
    switch (wifiManager.getWifiState())
      {
      case WifiManager.WIFI_STATE_DISABLED:
      case WifiManager.WIFI_STATE_DISABLING:
        wifiEnabled = false;
        break;
      case WifiManager.WIFI_STATE_ENABLING:
      case WifiManager.WIFI_STATE_ENABLED:
        wifiEnabled = true;
        break;
      }

    // Loop through the list of SSIDs currently in the GUI
    for (int i = 0; i < wifiListLL.getChildCount(); i++)
      {
      TextView nextTv = (TextView)wifiListLL.getChildAt(i);
      String tvAPString = nextTv.getText().toString();

      // Set underlined and bold for currently selected item
      if (isSameAP(tvAPString, getLabel(selectedAP)))
        nextTv.setPaintFlags(nextTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
      else
        nextTv.setPaintFlags(nextTv.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) & (~Paint.FAKE_BOLD_TEXT_FLAG));

      // Set the color based on connected/configured
      if (isConnected(tvAPString))
        nextTv.setTextColor(getResources().getColor(R.color.green));
      else if (isConfigured(tvAPString))
        nextTv.setTextColor(getResources().getColor(R.color.orange_dark));
      else
        nextTv.setTextColor(getResources().getColor(R.color.black));
      }

    // Update data for selected AP
    dataTV.setText(getData(selectedAP));
    // Enabled only while connected to the selected access point; the disabled-radio branch below
    // switches it off again.
    getDataButton.setEnabled(isConnected(selectedAP));

    // Update the connect button
    connectButton.setText(getString(isConnected(selectedAP) ? R.string.debug_button_disconnect : R.string.debug_button_connect));

    if (wifiEnabled)
      {
      enableButton.setText(getString(R.string.debug_button_disable));
      scanButton.setEnabled(true);
      connectButton.setEnabled(selectedAP != null);
      }
    else
      {
      enableButton.setText(getString(R.string.debug_button_enable));
      scanButton.setEnabled(false);
      getDataButton.setEnabled(false);
      connectButton.setEnabled(false);
      }

    // Downloaded text replaces the access point details for one refresh only, because clearing
    // webText sends the next refresh back to the details.
    if (webText != null && webText.length() > 0)
      {
      dataTV.setText(webText);
      webText = "";
      }
    }

  public void wifiScan(View v)
    {
    // Rows and selection are cleared only when the scan request is accepted; the scan button stays
    // disabled until receiverWifiScan re-enables it.
    if ((wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) && wifiManager.startScan())
      {
      wifiListLL.removeAllViews();
      dataTV.setText("");
      scanButton.setEnabled(false);
      selectedAP = null;
      connectButton.setEnabled(false);
      getDataButton.setEnabled(false);
      }
    }

  public void enableWifi(View v)
    {
    // ENABLING counts as on, so a tap during start-up turns Wi-Fi off; an unknown state does
    // nothing.
    switch (wifiManager.getWifiState())
      {
      case WifiManager.WIFI_STATE_DISABLED:
      case WifiManager.WIFI_STATE_DISABLING:
        wifiManager.setWifiEnabled(true);
        break;
      case WifiManager.WIFI_STATE_ENABLING:
      case WifiManager.WIFI_STATE_ENABLED:
        wifiManager.setWifiEnabled(false);
        break;
      }
    }

  public void getData(View v)
    {
    // Runs on its own thread and times opening plus reading with two Calendar readings. Every line
    // gets a leading newline, so lines "a" and "b" read in 120 ms give "Time to get text file:
    // 120ms\nContents:\n\na\nb". On an exception res keeps whatever was read so far, and an empty
    // res leaves dataTV as it was.
    Runnable getText = new Runnable()
      {
      @Override
      public void run()
        {
        String res = "";
        try
          {
          Calendar startCal = Calendar.getInstance();
          // The address comes from the "wifimapping.provider" system property, with a built-in
          // fallback when it is not set.
          URL positionURL = new URL(System.getProperty("wifimapping.provider", "http://203.0.113.10/position.txt"));
          BufferedReader in = new BufferedReader(new InputStreamReader(positionURL.openStream()));
          String inputLine;
          try
            {
            while ((inputLine = in.readLine()) != null)
              res += "\n" + inputLine;
            }
          finally
            {
            // Closing in finally releases the stream even when readLine throws.
            in.close();
            }
          Calendar endCal = Calendar.getInstance();
          res = "Time to get text file: " + (endCal.getTimeInMillis() - startCal.getTimeInMillis()) + "ms" + "\nContents:" + "\n" + res;
          }
        catch (MalformedURLException e) {}
        catch (IOException e) {}
        webText = res;
        updateTextTimer.start();
        }
      };
    Thread webThread = new Thread(getText);
    webThread.start();
    }

  public void connect(View v)
    {
    if (selectedAP == null)
      return;
    // The mode follows the button text, which updateUI sets from isConnected(selectedAP).
    if (connectButton.getText().toString().equals(getString(R.string.debug_button_connect)))
      {
      // Builds an open-network configuration; WifiConfiguration expects the SSID wrapped in double
      // quotes, and the same quoted form is used to find the saved entry below.
      WifiConfiguration wifiConfig = new WifiConfiguration();
      wifiConfig.SSID = "\"" + selectedAP.SSID + "\"";
      wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

      wifiManager.addNetwork(wifiConfig);

      List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
      for (WifiConfiguration cur : configList)
        {
        if (cur.SSID != null && cur.SSID.equals("\"" + selectedAP.SSID + "\""))
          {
          wifiManager.disconnect();
          // Passing true also disables the other saved networks so the device joins this one; only
          // the first entry with a matching SSID is used.
          wifiManager.enableNetwork(cur.networkId, true);
          break;
          }
        }
      // The label flips right away; the next updateUI resets it from the actual connection.
      connectButton.setText(getString(R.string.debug_button_disconnect));
      }
    else // Disconnect
      {
      wifiManager.disconnect();
      connectButton.setText(getString(R.string.debug_button_connect));
      }
    }

  /**
   * Labels have the form "SSID: BSSID", e.g. "Home: aa:bb:cc:dd:ee:ff"; null gives "", which
   * isSameAP never matches.
   */
  private String getLabel(ScanResult ap)
    {
    if (ap == null)
      return "";
    return ap.SSID + ": " + ap.BSSID;
    }

  /**
   * A saved configuration's BSSID may be null, so isConfigured compares only the SSID part of this
   * label.
   */
  private String getLabel(WifiConfiguration ap)
    {
    if (ap == null)
      return "";
    return ap.SSID + ": " + ap.BSSID;
    }

  private String getLabel(WifiInfo ap)
    {
    if (ap == null)
      return "";
    return ap.getSSID() + ": " + ap.getBSSID();
    }

  /**
   * Strips quotes and compares the trimmed text before the first colon, so "\"Home\": null" and
   * "Home: aa:bb" match as "Home"; both labels must contain a colon.
   */
  private boolean isSameSSID(String ap1, String ap2)
    {
    if (ap1 == null || ap2 == null || ap1.length() == 0 || ap2.length() == 0)
      return false;
    String ap1ES = ap1.replace("\"", "");
    String ap2ES = ap2.replace("\"", "");
    String ap1SSID = ap1ES.substring(0, ap1ES.indexOf(":")).trim();
    String ap2SSID = ap2ES.substring(0, ap2ES.indexOf(":")).trim();
    return ap1SSID.equals(ap2SSID);
    }

  /**
   * Splits at the first colon, so the BSSID part keeps its own colons: "Home: aa:bb" gives SSID
   * "Home" and BSSID "aa:bb". Both parts must be equal.
   */
  private boolean isSameAP(String ap1, String ap2)
    {
    if (ap1 == null || ap2 == null || ap1.length() == 0 || ap2.length() == 0)
      return false;
    String ap1ES = ap1.replace("\"", "");
    String ap2ES = ap2.replace("\"", "");
    String ap1SSID = ap1ES.substring(0, ap1ES.indexOf(":")).trim();
    String ap2SSID = ap2ES.substring(0, ap2ES.indexOf(":")).trim();
    String ap1BSSID = ap1ES.substring(ap1ES.indexOf(":") + 1).trim();
    String ap2BSSID = ap2ES.substring(ap2ES.indexOf(":") + 1).trim();
    return ap1SSID.equals(ap2SSID) && ap1BSSID.equals(ap2BSSID);
    }

  private boolean isConfigured(String ap)
    {
    if (ap == null)
      return false;

    boolean found = false;
    // The configured list can be null, which is treated as not configured.
    List<WifiConfiguration> configuredAPs = wifiManager.getConfiguredNetworks();
    if (configuredAPs != null)
      {
      for (WifiConfiguration c : configuredAPs)
        {
        if (isSameSSID(ap, getLabel(c)))
          found = true;
        }
      }
    return found;
    }

  private boolean isConnected(String ap)
    {
    // Compares the full label, so the same SSID on a different BSSID does not count as connected.
    WifiInfo connectedAP = wifiManager.getConnectionInfo();
    if (connectedAP == null)
      return false;
    return isSameAP(ap, getLabel(connectedAP));
    }

  private boolean isConnected(ScanResult ap)
    {
    return isConnected(getLabel(ap));
    }

  private String getData(ScanResult ap)
    {
    if (ap == null)
      return "";
    // SSID: [network name]
    // BSSID: [macAddress -> 6 hexadecimal bytes, i.e. AA:BB:CC:DD:EE:FF]
    // Capabilities: [includes authentication, key management, WPS, etc. "[WPA2-PSK-CCMP][WPS][ESS]"
    // Frequency: [channel frequency]
    // Level: [RSSI value]
    // Timestamp: [microseconds since boot]
    String res = "Name: " + ap.SSID;
    res += "\nAddress: " + ap.BSSID;
    res += "\nCapabilities: " + ap.capabilities;
    res += "\nFrequency / Level (RSSI): " + ap.frequency + " MHz" + "  /  " + ap.level + " dB";

    Calendar c = Calendar.getInstance();
    // Subtracting elapsedRealtime from the current time gives the wall-clock moment of boot.
    // ScanResult.timestamp counts microseconds since boot, so adding timestamp / 1000 ms yields
    // the time the result was found.
    c.setTimeInMillis(c.getTimeInMillis() - SystemClock.elapsedRealtime());
    long timeMillis = ap.timestamp / 1000 + c.getTimeInMillis();
    // For timestamp 5123456 µs: 5123456 / 1000 = 5123 ms, so millis = 123 and micros = 456,
    // printed as ":123:456" after the seconds.
    long millis = ap.timestamp / 1000 % 1000;
    long micros = ap.timestamp % 1000;

    res += "\nTime Found: " + DateFormat.format("MM/dd hh:mm:ss", timeMillis) + ":" + String.format("%03d", millis) + ":" + String.format("%03d",micros);

    res += "\nConfigured / Connected:  " + isConfigured(getLabel(ap)) + " / " + isConnected(getLabel(ap));
    return res;
    }

  private void log(String log) { log(log, 0); }
  /**
   * Indents the message and each of its continuation lines by depth spaces, e.g. depth 2 turns
   * "a\nb" into "  a\n   b" after the "Debugger: " prefix.
   */
  private void log(String log, int depth)
    {
    String add = "";
    for (int i = 0; i < depth; i++)
      add += " ";
    Log.i("WiFiLog", "Debugger: " + add + log.replace("\n", "\n" + add));
    }
  }
