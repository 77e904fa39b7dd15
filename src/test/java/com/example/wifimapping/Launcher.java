/*
 * Launches the app's launcher screen inside a Robolectric test and prints a text outline of what
 * it shows. start reads the activity class from the package's launch intent and brings it up with
 * setup. It then gives other threads a second of real time and drains the main looper, so that
 * posted UI updates land before printing. print walks the view tree depth first, printing each
 * visible spinner and text view and descending into visible groups.
 */
package com.example.wifimapping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the start command (README): starts the stand-in server, launches the
 * manifest's launcher activity under Robolectric and prints what its screen shows. Its name keeps
 * it out of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Started before the activity is built, so any request the screen makes during setup has a
        // server to reach.
        TestHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the activity only as a class name string, so it is loaded by
        // reflection and narrowed to Activity; a class that is not an Activity throws
        // ClassCastException out of the test.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // The sleep lets work on other threads finish in real time; the idle that follows then
        // runs whatever they posted to the main looper before the screen is read.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("\n" + activity.getTitle() + " (" + screen.getName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden group skips
        // its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof Spinner) {
            System.out.println("  Spinner: " + ((Spinner) view).getSelectedItem() + " of " + ((Spinner) view).getCount());
        } else if (view instanceof TextView && !(view.getWidth() == 0 && ((TextView) view).getText().length() == 0)) {
            TextView text = (TextView) view;
            // CompoundButton extends TextView, so checkboxes and switches land in this branch and
            // get their checked state appended.
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            String hint = view instanceof EditText && text.getHint() != null ? " (" + text.getHint() + ")" : "";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + hint + state);
        } else if (view instanceof ViewGroup) {
            // A Spinner is also a ViewGroup, but the first branch catches it, so its item views
            // are never walked.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
