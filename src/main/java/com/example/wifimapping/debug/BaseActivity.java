/*
 * Gives each activity built on it the default shared preferences, the app version string and a
 * context. It also installs a process-wide uncaught-exception handler that hands crashes to
 * CrashReporter. On destroy it stops MapService and blanks the stored password unless the
 * keep-password preference is true.
 */
package com.example.wifimapping.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.example.wifimapping.R;
import com.example.wifimapping.utils.MapService;

/**
 * BaseActivity has all of the uncaught exception handling and crash reporting
 * as well as the preference/settings setup so they don't need to be in every Activity
 */
public class BaseActivity extends Activity {
    /**
     * Assigned in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    protected SharedPreferences prefs;
    protected String appVersion;
    protected Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the user's preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // get the app version
        appVersion = getString(R.string.app_version);

        activityContext = this;

        // set up the uncaught exception handler
        // it intercepts crashes and calls the CrashReporter class
        final BaseActivity activity = this;
        // The default handler is global to the process, so each activity's onCreate replaces it.
        // The activity created most recently is the one passed to CrashReporter.crashed.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable t) {
                CrashReporter.crashed(thread, t, activity, appVersion);
            }
        });
    }

    /**
     * Stops the background service
     */
    @Override
    public void onDestroy() {
        // Runs whenever any activity built on this class is destroyed, not only the last one.
        stopService(new Intent(this, MapService.class));

        // make sure the password is purged in case the user didn't want their password saved
        if (!prefs.getBoolean(getString(R.string.settings_key_profile_keepPassword), false)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Leaves the stored username untouched and overwrites only the password.
            editor.putString(getString(R.string.settings_key_profile_password), "");
            editor.commit();
        }

        // Called last, after the service stop and the preference write.
        super.onDestroy();
    }
}
