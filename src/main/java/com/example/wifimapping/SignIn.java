/*
 * Drives a screen that either signs in to an existing account or creates a new one. A switch
 * chooses the mode and hides or shows the confirm-password field and the two privacy spinners.
 * Stored preferences prefill the username and, when the keep-password flag is set, the password.
 * The done button reads the fields and the Wi-Fi MAC address, calls DB.signIn on a worker thread,
 * and posts the result through the main-thread handler to signInCallback. The callback re-enables
 * the form, then either shows an error or saves the credentials and privacy choices and opens the
 * Map activity. The spinners are filled the same way: DB lists are fetched off the main thread and
 * added on it.
 */
package com.example.wifimapping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifimapping.debug.BaseActivity;
import com.example.wifimapping.utils.DB;

import java.util.ArrayList;

/**
 * Activity that lets the user sign in or create an account
 * with an existing or new user/pass, respectively
 */
public class SignIn extends BaseActivity {
    /**
     * Checked means sign in to an existing account and unchecked means create one. doneButton and
     * signInCallback both read it to pick the DB.signIn mode and the button text.
     */
    private Switch existingAccountSwitch = null;
    private EditText usernameField = null;
    private EditText passwordField = null;
    private EditText passwordConfirmField = null;
    private CheckBox keepPasswordBox = null;
    private Button doneButton = null;
    private Spinner visibilitySpinner = null;
    private Spinner anonymousSpinner = null;
    private TextView visibilityTV = null;
    private TextView anonymousTV = null;

    /**
     * Bound to the main looper in onCreate, so runnables posted from the worker threads run where
     * views and adapters may be changed.
     */
    private Handler mainHandler = null;
    /**
     * Set to this in onCreate and used as the context for both spinner adapters.
     */
    private Context activityContext = null;
    /**
     * Stays empty until onCreate loads the app tag resource; every log() call writes under this
     * tag with logTag as a message prefix.
     */
    private String logTagApp = "";
    private String logTag = "SignIn: ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because BaseActivity.onCreate assigns prefs, which this method reads
        // further down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setTitle(R.string.title_activity_sign_in);

        // user isn't signed in yet, so set a placeholder user
        DB.setUser("_preSignIn", "");

        logTagApp = getString(R.string.log_tag);
        mainHandler = new Handler(getMainLooper());
        activityContext = this;

        log("OnCreate");

        // get the actual views from the layout
        existingAccountSwitch = (Switch) findViewById(R.id.signin_sw_haveAccount);
        usernameField = (EditText) findViewById(R.id.signin_et_username);
        passwordField = (EditText) findViewById(R.id.signin_et_password);
        // Combining the text class with the password variation makes the field mask what is typed;
        // the confirm field below gets the same treatment.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordConfirmField = (EditText) findViewById(R.id.signin_et_password_confirm);
        passwordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keepPasswordBox = (CheckBox) findViewById(R.id.signin_ctv_keepPassword);
        doneButton = (Button) findViewById(R.id.signin_btn_done);
        visibilitySpinner = (Spinner) findViewById(R.id.signin_spn_visibility);
        anonymousSpinner = (Spinner) findViewById(R.id.signin_spn_anonymous);
        visibilityTV = (TextView) findViewById(R.id.signin_tv_visibility);
        anonymousTV = (TextView) findViewById(R.id.signin_tv_anonymous);

        // set elements' initial states/configurations/values/etc.
        existingAccountSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The two branches mirror each other: each view hidden here is shown again
                        // in the else branch, so a view added to one branch needs the matching
                        // call in the other.
                        if (isChecked) {
                            // if the account exists, don't make the user confirm his/her password
                            passwordConfirmField.setVisibility(View.GONE);
                            // also don't let them set the privacy settings just yet
                            // that will be done after the user signs in
                            visibilitySpinner.setVisibility(View.GONE);
                            anonymousSpinner.setVisibility(View.GONE);
                            visibilityTV.setVisibility(View.GONE);
                            anonymousTV.setVisibility(View.GONE);

                            doneButton.setText(getString(R.string.signin_btn_done_existing));
                            log("checked existing account");
                        } else {
                            passwordConfirmField.setVisibility(View.VISIBLE);
                            visibilitySpinner.setVisibility(View.VISIBLE);
                            anonymousSpinner.setVisibility(View.VISIBLE);
                            visibilityTV.setVisibility(View.VISIBLE);
                            anonymousTV.setVisibility(View.VISIBLE);

                            doneButton.setText(getString(R.string.signin_btn_done_create));
                            log("unchecked existing account");
                        }
                    }
                }
        );
        // CompoundButton calls the listener only when the state changes, so this call runs the
        // checked branch only if the switch starts unchecked. The form then opens in sign-in mode.
        existingAccountSwitch.setChecked(true);

        // make the initial state of the username not blank if a username exists,
        // and keep the password (hidden) if that option is set
        String storedUsername = prefs.getString(getString(R.string.settings_key_profile_username), "");
        // With no stored username the default "" leaves the field blank.
        usernameField.setText(storedUsername);
        // The stored password is restored only when the keep-password flag is true; the flag
        // defaults to false when it was never saved.
        if (prefs.getBoolean(getString(R.string.settings_key_profile_keepPassword), false)) {
            passwordField.setText(prefs.getString(getString(R.string.settings_key_profile_password), ""));
            // Checked before the listener below is attached, so this initial state does not write
            // to the preferences.
            keepPasswordBox.setChecked(true);
        } else {
            keepPasswordBox.setChecked(false);

            // make sure the password is purged in the prefs
            SharedPreferences.Editor editor = prefs.edit();
            // Blanks any password left in the preferences while the keep flag is off. A successful
            // sign-in writes the password regardless of the flag, so this clears it on the next
            // visit.
            editor.putString(getString(R.string.settings_key_profile_password), "");
            // commit writes synchronously, so the blank value is stored before onCreate continues.
            editor.commit();
        }
        // Only the flag is stored here, plus a blank password when it is turned off. The password
        // itself is saved only after a successful sign-in in signInCallback.
        keepPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                log("keep password set to " + isChecked);
                SharedPreferences.Editor editor = prefs.edit();

                // set the keep-password boolean
                editor.putBoolean(getString(R.string.settings_key_profile_keepPassword), isChecked);

                // also clear the password if it was unselected
                if (!isChecked) {
                    editor.putString(getString(R.string.settings_key_profile_password), "");
                }

                editor.commit();
            }
        });

        // fill the spinners
        final ArrayAdapter<String> visibilityAdapter = new ArrayAdapter<String>(
                activityContext,
                android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<String>()
        );
        // Both adapters start with empty lists so the spinners can be attached at once; the worker
        // thread below fills them later.
        final ArrayAdapter<String> anonymousAdapter = new ArrayAdapter<String>(
                activityContext,
                android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<String>()
        );
        visibilitySpinner.setAdapter(visibilityAdapter);
        anonymousSpinner.setAdapter(anonymousAdapter);
        // The DB list lookups run on a worker thread. Their results are handed back through
        // mainHandler, because adapter changes and spinner selection must happen on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Held in final locals so the posted runnable can capture them.
                final ArrayList<String> visibilityList = DB.getVisibilityList();
                final ArrayList<String> anonymousList = DB.getAnonymousList();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        visibilityAdapter.addAll(visibilityList);
                        anonymousAdapter.addAll(anonymousList);

                        // Tells the spinners to redraw with the entries just added.
                        visibilityAdapter.notifyDataSetChanged();
                        anonymousAdapter.notifyDataSetChanged();

                        // set the selections to be 0 initially
                        visibilitySpinner.setSelection(0);
                        // Selecting position 0 picks the first entry of each list. If both lists
                        // arrive non-empty, a new account gets the first visibility and first
                        // anonymity options unless the user changes them.
                        anonymousSpinner.setSelection(0);
                    }
                });
            }
        }).start();

        // add a dummy text view so that nothing is focused initially.
        // otherwise the first edit text gets auto-selected
        TextView dummyTV = (TextView) findViewById(R.id.signin_tv_dummy);
        dummyTV.setFocusable(true);
        dummyTV.setFocusableInTouchMode(true);
        // The request can succeed in touch mode only because focusableInTouchMode was enabled just
        // above.
        dummyTV.requestFocus();
    }

    /**
     * Called when the user presses the "done/create/sign in" button
     *
     * @param view
     */
    public void doneButton(View view) {
        // Values are copied into final locals here so the worker thread started below can pass
        // them to DB.signIn.
        log("done button pressed");

        // retrieve all of the given values
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        // The connection's MAC address is sent to DB.signIn with the credentials.
        final String mac = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        // getSelectedItem is null while a spinner has no entries, for example if the button is
        // pressed before the background fill in onCreate has posted.
        final String visibility = (String) visibilitySpinner.getSelectedItem();
        final String anonymous = (String) anonymousSpinner.getSelectedItem();

        // if the user is creating a new account, make sure the two passwords match
        if (!existingAccountSwitch.isChecked() &&
                !password.equals(passwordConfirmField.getText().toString())) {
            // Only account creation compares the passwords; in sign-in mode the hidden confirm
            // field is ignored. For example, "abc" and "abd" on create show the mismatch toast,
            // and DB is never called.
            showToast(getString(R.string.signin_password_mismatch));
        } else {
            // disable all of the fields
            doneButton.setEnabled(false);
            // With all six controls disabled, the user cannot resubmit or switch modes while the
            // request is pending. signInCallback re-enables the same six controls.
            usernameField.setEnabled(false);
            passwordField.setEnabled(false);
            passwordConfirmField.setEnabled(false);
            keepPasswordBox.setEnabled(false);
            existingAccountSwitch.setEnabled(false);

            // change the done button text to indicate that the password/account
            // is being checked
            if (existingAccountSwitch.isChecked()) {
                // The in-progress text differs by mode; signInCallback restores the idle text.
                doneButton.setText(getString(R.string.signin_btn_done_signingin));
            } else {
                doneButton.setText(getString(R.string.signin_btn_done_creating));
            }

            // check the password/create the account
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The blocking DB call runs off the main thread. Its String result goes
                    // unchanged to signInCallback on the main thread.
                    final String signInRes = DB.signIn(
                            existingAccountSwitch.isChecked(),
                            username,
                            password,
                            mac,
                            visibility,
                            anonymous
                    );

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            signInCallback(signInRes);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Called when the result of trying to sign in comes back
     *
     * @param signInRes
     */
    private void signInCallback(String signInRes) {
        // An empty errorMessage is what the rest of the method treats as success.
        String errorMessage = "";

        // determine what kind of error message needs to be shown (if any)
        try {
            // A result of "1" means success. Any other integer, such as "0", gets a message that
            // depends on the mode. A non-numeric result fails parseInt and is shown verbatim by
            // the catch below.
            if (Integer.parseInt(signInRes) != 1) {
                // The switch was disabled during the request, so its state here still matches the
                // mode passed to DB.signIn.
                if (existingAccountSwitch.isChecked()) {
                    errorMessage = "An error ocurred while signing in to your account.";
                } else {
                    errorMessage = "An error ocurred while creating your account.\n"
                            + "Possible causes:\n  Username is already taken\n  This device already has an account";
                }
            }
        } catch (NumberFormatException e) {
            // if the response isn't an integer, there was an error
            errorMessage = signInRes;
        }

        // re-enable all of the fields
        doneButton.setEnabled(true);
        // This is the same set of controls that doneButton disabled, so the form returns to being
        // editable whether the attempt succeeded or failed.
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        passwordConfirmField.setEnabled(true);
        keepPasswordBox.setEnabled(true);
        existingAccountSwitch.setEnabled(true);

        // change the done button text back to what it was before, depending
        // on what the switch position currently is
        if (existingAccountSwitch.isChecked()) {
            // These are the same idle texts the switch listener sets.
            doneButton.setText(getString(R.string.signin_btn_done_existing));
        } else {
            doneButton.setText(getString(R.string.signin_btn_done_create));
        }

        // if there was an error, show it and don't proceed with anything
        if (errorMessage.length() > 0) {
            // On failure nothing is saved and the user stays on the form.
            showToast(errorMessage);
        } else {
            // if there was no error, the login was a success. Take the user to the map activity
            final String username = usernameField.getText().toString();
            final String password = passwordField.getText().toString();

            // regardless of the "keep password?" setting,
            // username and password should save for auto-filling purposes
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.settings_key_profile_username), username);
            // The password is stored even when the keep flag is off; BaseActivity.onDestroy and
            // the next onCreate blank it again in that case.
            editor.putString(getString(R.string.settings_key_profile_password), password);

            // save the given privacy settings for a new account, or if they haven't been saved yet
            String curVisibility = prefs.getString(
                    getString(R.string.settings_key_privacy_visibility),
                    "");
            String curAnonymous = prefs.getString(
                    getString(R.string.settings_key_privacy_anonymous),
                    "");
            // Privacy choices are written when creating an account, or when signing in while
            // either stored value is missing. In the second case the spinners were hidden, so on a
            // first sign-in the stored values are each list's first entry. A sign-in with both
            // values already stored leaves them unchanged.
            if (!existingAccountSwitch.isChecked() || curVisibility.length() == 0 || curAnonymous.length() == 0) {
                curVisibility = (String) visibilitySpinner.getSelectedItem();
                curAnonymous = (String) anonymousSpinner.getSelectedItem();

                editor.putString(getString(R.string.settings_key_privacy_visibility), curVisibility);
                editor.putString(getString(R.string.settings_key_privacy_anonymous), curAnonymous);
            }

            // One commit saves the username, the password and any privacy values together.
            editor.commit();

            // startActivity does not finish this activity, so it stays on the back stack below
            // Map.
            startActivity(new Intent(this, Map.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_in, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This activity handles no menu items itself, so every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes a log message to the main app Log
     *
     * @param s         the message to print
     * @param logType   a Color constant selecting the log level
     */
    private void log(String s, int logType) {
        // A Color constant picks the log level: RED for error, BLUE for debug, YELLOW for warn,
        // GREEN for info, and any other value, including BLACK, for verbose.
        switch (logType) {
            case Color.RED:
                Log.e(logTagApp, logTag + s);
                break;
            case Color.BLUE:
                Log.d(logTagApp, logTag + s);
                break;
            case Color.YELLOW:
                Log.w(logTagApp, logTag + s);
                break;
            case Color.GREEN:
                Log.i(logTagApp, logTag + s);
                break;
            default:
                Log.v(logTagApp, logTag + s);
                break;
        }
    }

    /**
     * Logs a plain black message (see log above)
     *
     * @param s
     */
    private void log(String s) {
        // BLACK matches no case, so these messages are logged as verbose.
        log(s, Color.BLACK);
    }

    /**
     * Logs an error message
     *
     * @param s
     */
    private void logError(String s) {
        log(s, Color.RED);
    }

    /**
     * Shows a long toast
     *
     * @param text      the text to be shown
     * @param centered  whether or not the toast is centered on the screen or not
     */
    private void showToast(String text, boolean centered) {
        // Uses this activity as the toast context, so it must be called on the main thread, as
        // every caller here is.
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        if (centered) {
            // Centers the toast with zero x and y offsets; otherwise the system's default position
            // is used.
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    /**
     * Shows a long, centered toast
     *
     * @param s the text to display
     */
    private void showToast(String s) {
        // Every toast on this screen is centered.
        showToast(s, true);
    }


}
