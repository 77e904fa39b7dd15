/*
 * Drives the SignIn screen against the stub HTTP server that TestHost starts. Each test stubs the
 * device's MAC, builds the activity from the launcher intent, types into its fields and presses
 * done, then checks toasts, the next started activity, the stored preferences and the server's
 * position.txt. open waits for the visibility spinner to fill and done waits for the button to be
 * enabled again, so every check runs after the app's worker threads have answered. Accounts
 * created here stay on the server, which is why one test picks a fresh name and MAC.
 */
package com.example.wifimapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Application app;
    private SharedPreferences prefs;
    private SignIn activity;

    /**
     * startServer returns at once when a server already answers, so every test class can call it.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Clears any default uncaught-exception handler set during the test, so it doesn't catch
     * exceptions thrown in later tests.
     */
    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * The server tells devices apart by their MAC, which is the first field of each line in
     * position.txt.
     */
    private void device(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * The launcher intent makes this a real launch. The visibility spinner is filled
     * asynchronously, so a non-empty spinner marks the screen as ready, and the assert fails after
     * waitFor's 15 s.
     */
    private SignIn open() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(SignIn.class, launcher).setup().get();
        Spinner visibility = activity.findViewById(R.id.signin_spn_visibility);
        assertTrue(TestHost.waitFor(() -> visibility.getCount() > 0));
        return activity;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses the done button and waits for the server's answer. */
    private void done() throws Exception {
        Button done = activity.findViewById(R.id.signin_btn_done);
        done.performClick();
        // The button is off while the request runs, so its turning back on marks the answer as
        // handled.
        assertTrue(TestHost.waitFor(done::isEnabled));
    }

    /**
     * Each line holds one signed-in device: its MAC, the user name, the position as x:y and the
     * map image.
     */
    private static String positions() throws Exception {
        try (InputStream in = new URL(TestHost.SERVER + "position.txt").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void launcherOpensWithEveryViewAndItsMenu() throws Exception {
        open();
        assertEquals(SignIn.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        int[] views = {R.id.signin_sw_haveAccount, R.id.signin_et_username, R.id.signin_et_password,
                R.id.signin_ctv_keepPassword, R.id.signin_btn_done};
        for (int id : views) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // The confirm field is only for creating an account, so it starts hidden while the
        // have-account switch is on.
        assertEquals(View.GONE, activity.findViewById(R.id.signin_et_password_confirm).getVisibility());
        assertEquals("Sign in", ((Button) activity.findViewById(R.id.signin_btn_done)).getText().toString());
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void signsInToAnExistingAccount() throws Exception {
        device("aa:bb:cc:00:00:01");
        open();
        type(R.id.signin_et_username, "alice");
        type(R.id.signin_et_password, "wrong");
        done();
        assertEquals("An error ocurred while signing in to your account.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(R.id.signin_et_password, "alice123");
        ((CheckBox) activity.findViewById(R.id.signin_ctv_keepPassword)).setChecked(true);
        done();
        // A good sign-in opens Map and stores the name, the kept password and the default
        // visibility; the server places the device at 150:150 on floor1.png.
        assertEquals(Map.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("alice", prefs.getString(app.getString(R.string.settings_key_profile_username), ""));
        assertEquals("alice123", prefs.getString(app.getString(R.string.settings_key_profile_password), ""));
        assertEquals("Everyone", prefs.getString(app.getString(R.string.settings_key_privacy_visibility), ""));
        assertTrue(positions().contains("aa:bb:cc:00:00:01 alice 150:150 floor1.png"));

        // the kept password fills the field next time; unticking the box purges it
        open();
        assertEquals("alice123", ((EditText) activity.findViewById(R.id.signin_et_password)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.signin_ctv_keepPassword)).setChecked(false);
        // Unticking the box clears the stored password at once; the default x makes a missing key
        // fail as well.
        assertEquals("", prefs.getString(app.getString(R.string.settings_key_profile_password), "x"));
        // A later open fills only the user name.
        assertEquals("alice", ((EditText) open().findViewById(R.id.signin_et_username)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.signin_et_password)).getText().toString());
    }

    @Test
    public void createsAnAccount() throws Exception {
        // A fresh name and a random MAC keep the server from already knowing them from an earlier
        // run. Each MAC byte is printed as two hex digits; for example, a random value of 0.5
        // gives 128, printed as 80.
        String name = "newcomer" + System.nanoTime();
        String mac = String.format("aa:bb:cc:%02x:%02x:%02x", (int) (Math.random() * 256), (int) (Math.random() * 256), (int) (Math.random() * 256));
        device(mac);
        open();
        ((Switch) activity.findViewById(R.id.signin_sw_haveAccount)).setChecked(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signin_et_password_confirm).getVisibility());
        Spinner visibility = activity.findViewById(R.id.signin_spn_visibility);
        Spinner anonymous = activity.findViewById(R.id.signin_spn_anonymous);
        assertEquals("Everyone", visibility.getItemAtPosition(0));
        assertEquals("Nobody", visibility.getItemAtPosition(2));
        assertEquals("Show my name", anonymous.getItemAtPosition(0));
        // Index 1 of each spinner is stored as Friends only and Anonymous after a successful
        // sign-up.
        visibility.setSelection(1);
        anonymous.setSelection(1);

        type(R.id.signin_et_username, name);
        type(R.id.signin_et_password, "secret");
        type(R.id.signin_et_password_confirm, "secrets");
        // A mismatch is caught on the device, so the toast is checked right after the click
        // without waiting for the button.
        activity.findViewById(R.id.signin_btn_done).performClick();
        assertEquals(app.getString(R.string.signin_password_mismatch), ShadowToast.getTextOfLatestToast());

        type(R.id.signin_et_password_confirm, "secret");
        // Bob is already taken on the server, so the answer comes back as an error toast.
        type(R.id.signin_et_username, "Bob");
        done();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Username is already taken"));

        type(R.id.signin_et_username, name);
        done();
        assertEquals(Map.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Friends only", prefs.getString(app.getString(R.string.settings_key_privacy_visibility), ""));
        assertEquals("Anonymous", prefs.getString(app.getString(R.string.settings_key_privacy_anonymous), ""));
        // New accounts are placed at 60:540 on floor1.png.
        assertTrue(positions().contains(mac + " " + name + " 60:540 floor1.png"));

        // this device has an account now
        type(R.id.signin_et_username, name + "again");
        done();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("This device already has an account"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
