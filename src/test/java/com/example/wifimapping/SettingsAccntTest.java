/*
 * Tests the account settings screen against the test server, giving each test a new account made
 * through DB as sign-up makes one and stored in default preferences. Preferences are looked up by
 * their key strings and clicked by calling their listeners directly. answer fills a dialog's text
 * fields, presses Done and waits for a new toast, which is how each server reply is read. The
 * tests change username, password, privacy choices and developer mode, and check how the privacy
 * lists open when no choice is saved.
 */
package com.example.wifimapping;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.wifimapping.utils.DB;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Account settings of a fresh account, made the way SignIn makes one. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccntTest {
    private Application app;
    private SharedPreferences prefs;
    private SettingsAccnt activity;
    private String name;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void signedUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // nanoTime gives a username not used before in this run, so sign-up never meets an
        // existing account.
        name = "member" + System.nanoTime();
        DB.getVisibilityList();
        DB.getAnonymousList();
        // signIn with false creates the account and answers "1" on success; the later signIn(true,
        // ...) calls show "1" and "0" for a good and a bad sign-in.
        assertEquals("1", DB.signIn(false, name, "pw1", "", "Everyone", "Show my name"));
        prefs.edit().putString(app.getString(R.string.settings_key_profile_username), name)
                .putString(app.getString(R.string.settings_key_profile_password), "pw1")
                .putString(app.getString(R.string.settings_key_privacy_visibility), "Everyone")
                .putString(app.getString(R.string.settings_key_privacy_anonymous), "Show my name").commit();
        // Built only after the preferences are written, since the screen reads them when it is set
        // up.
        activity = Robolectric.buildActivity(SettingsAccnt.class).setup().get();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private Preference preference(int key) {
        return activity.getPreferenceScreen().findPreference(app.getString(key));
    }

    private void click(int key) {
        Preference preference = preference(key);
        // Calls the listener directly instead of clicking, so a preference with no click listener
        // throws here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Fills a dialog's fields in order and presses its Done button; waits for the server's answer. */
    private void answer(Dialog dialog, String... fields) throws Exception {
        View root = dialog.getWindow().getDecorView();
        List<EditText> edits = TestHost.views(root, EditText.class);
        // Fields are filled in the order TestHost.views returns them, which must match the
        // dialog's field order.
        for (int i = 0; i < fields.length; i++) edits.get(i).setText(fields[i]);
        for (Button button : TestHost.views(root, Button.class)) {
            // Every button labelled Done is clicked, not just the first.
            if (button.getText().toString().equals("Done")) button.performClick();
        }
        String before = ShadowToast.getTextOfLatestToast();
        // Waits until the latest toast differs from the one seen just after Done; the callers
        // assert its text themselves.
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.shownToastCount() > 0
                && !ShadowToast.getTextOfLatestToast().equals(before));
    }

    @Test
    public void changesNamePasswordPrivacyAndDeveloperMode() throws Exception {
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));

        click(R.string.settings_key_profile_username);
        Dialog dialog = ShadowDialog.getLatestDialog();
        answer(dialog, "bob", "pw1");
        // A taken username fails with the server's error toast and leaves the dialog open for a
        // second try.
        assertEquals("An error ocurred while updating your account.\nThe username might be taken already.",
                ShadowToast.getTextOfLatestToast());
        answer(dialog, name + "x", "pw1");
        assertEquals("Username updated successfully", ShadowToast.getTextOfLatestToast());
        // Success closes the dialog and stores the new name.
        assertFalse(dialog.isShowing());
        assertEquals(name + "x", prefs.getString(app.getString(R.string.settings_key_profile_username), ""));

        click(R.string.settings_key_profile_password);
        dialog = ShadowDialog.getLatestDialog();
        answer(dialog, "pw1", "pw2");
        assertEquals("Password updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("pw2", prefs.getString(app.getString(R.string.settings_key_profile_password), ""));
        // The new name with the new password signs in; the old pair no longer does.
        assertEquals("1", DB.signIn(true, name + "x", "pw2", "", "", ""));
        assertEquals("0", DB.signIn(true, name, "pw1", "", "", ""));

        ListPreference visibility = (ListPreference) preference(R.string.settings_key_privacy_visibility);
        ListPreference anonymous = (ListPreference) preference(R.string.settings_key_privacy_anonymous);
        // Both lists' entries arrive from the server after the screen opens.
        assertTrue(TestHost.waitFor(() -> visibility.getEntries() != null && anonymous.getEntries() != null));
        assertEquals(3, visibility.getEntries().length);
        assertEquals("Everyone", visibility.getValue());
        // The change listener is called by hand, so only the screen's own code saves the choice;
        // the check after shows the list's ticked value follows it.
        visibility.getOnPreferenceChangeListener().onPreferenceChange(visibility, "Nobody");
        assertTrue(TestHost.waitFor(() -> "Visibility updated successfully".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Nobody", prefs.getString(app.getString(R.string.settings_key_privacy_visibility), ""));
        assertEquals("the list ticks the new choice", "Nobody", visibility.getValue());
        anonymous.getOnPreferenceChangeListener().onPreferenceChange(anonymous, "Anonymous");
        assertTrue(TestHost.waitFor(() -> "Anonymity updated successfully".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Anonymous", anonymous.getValue());

        String developerMode = app.getString(R.string.settings_key_misc_developerMode);
        // Seventeen clicks leave developer mode off; the eighteenth turns it on.
        for (int i = 0; i < 17; i++) click(R.string.settings_key_misc_developerMode);
        assertFalse(prefs.getBoolean(developerMode, false));
        click(R.string.settings_key_misc_developerMode);
        assertTrue(prefs.getBoolean(developerMode, false));
        assertEquals("Developer Mode turned on", ShadowToast.getTextOfLatestToast());
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Once developer mode is on, the prepared menu includes the debug entries.
        assertNotNull(menu.findItem(R.id.action_debug_map));
    }

    @Test
    public void privacyListsOpenWithNoSavedChoiceTheServerLists() throws Exception {
        // The server's visibility is changed while the local choice is removed, so the screen has
        // a server value but no saved one.
        assertEquals("1", DB.updateUser(name, "pw1", "newVisibility", "Nobody"));
        prefs.edit().remove(app.getString(R.string.settings_key_privacy_visibility))
                .putString(app.getString(R.string.settings_key_privacy_anonymous), "Hidden").commit();
        // Rebuilt so the new screen reads the changed preferences at setup.
        activity = Robolectric.buildActivity(SettingsAccnt.class).setup().get();
        ListPreference visibility = (ListPreference) preference(R.string.settings_key_privacy_visibility);
        ListPreference anonymous = (ListPreference) preference(R.string.settings_key_privacy_anonymous);
        assertTrue(TestHost.waitFor(() -> visibility.getEntries() != null && anonymous.getEntries() != null));
        click(R.string.settings_key_privacy_visibility);
        click(R.string.settings_key_privacy_anonymous);
        // With no saved visibility the list ticks nothing, even though the server holds a value;
        // the saved anonymity choice is ticked.
        assertNull(visibility.getValue());
        assertEquals("Hidden", anonymous.getValue());
        // The anonymity list has two entries, where visibility had three.
        assertEquals(2, anonymous.getEntries().length);
    }
}
