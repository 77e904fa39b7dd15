/*
 * Keeps a size-bounded in-memory list of log entries and, on an app crash, sends the stack trace
 * plus that list through DB.sendCrashLog and then ends the process. addLog appends under a
 * one-permit semaphore and trims the oldest entries, while getLog joins them into the report text.
 * It can also clear the system logcat, and it can read logcat back with device details added.
 */
package com.example.wifimapping.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.example.wifimapping.utils.DB;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Crash reporter class for logging and sending crashes to the server
 */
public class CrashReporter {

    /**
     * Oldest entry first; addLog removes from index 0 when trimming.
     */
    private static ArrayList<String> logs = new ArrayList<String>();
    /**
     * Caps the total characters across all entries at 6000 and the entry count at 10000; addLog
     * enforces both limits.
     */
    private static final long maxLogLength = 6000;
    private static final long maxLogs = 10000;

    private static String logTagApp = "WiFiLog";
    private static String logTag = "Crasher: ";

    /**
     * Running sum of the lengths of the entries in logs. addLog and clearLog keep it in step with
     * the list.
     */
    private static long logLength = 0;
    /**
     * One permit, so it acts as a mutex around addLog's changes to logs and logLength.
     */
    private static Semaphore logMutex = new Semaphore(1);

    /**
     * Clears the app log
     */
    public static void clearLog() {
        // logcat -c empties the device's log buffer.
        String cmd = "logcat -c";
        try {
            log("Clearing logs", Color.BLUE);
            Process process = Runtime.getRuntime().exec(cmd);
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            // Reads the command's output one character at a time until read returns -1 at end of
            // stream.
            int res = reader.read();
            while (res > -1) {
                log("received " + ((char) res));
                res = reader.read();
            }
            reader.close();
            process.getOutputStream().close();
            process.getErrorStream().close();
            log("done clearing");
        } catch (IOException e) {
            logError("IO Exception clearing logs");
        }

        // clear the custom logs
        logs.clear();
        // The running length is reset together with the list, so later trimming in addLog starts
        // from zero.
        logLength = 0;
    }

    /**
     * Add a log entry to be included in the next crash report
     * @param message
     */
    public static void addLog(String message) {
        // Waits for the permit even if the thread is interrupted.
        logMutex.acquireUninterruptibly();
        String log = message;

        // replace < and > in the entry (DB encodes the & when it sends the log)
        log = log.replace("<", "[");
        // With both angle brackets swapped for square brackets, no entry can contain < or >.
        log = log.replace(">", "]");

        logs.add(log);
        logLength += log.length();
        // drop the oldest entries while over the size limits
        while ( logs.size() > maxLogs || logLength > maxLogLength) {
            // Oldest entries are dropped until both limits hold. For example, 5900 stored chars
            // plus a 200-char entry gives 6100, so entries are removed from the front until the
            // total is at most 6000. A single entry longer than 6000 ends up removing everything,
            // itself included, leaving logLength at 0.
            logLength -= logs.get(0).length();
            logs.remove(0);
        }
        logMutex.release();
    }

    /**
     * Get the current array list of logs
     * @return
     */
    public static ArrayList<String> getLogs() {
        // Returns the live list itself, so changes made by the caller affect the buffer.
        return logs;
    }

    /**
     * Get the entire string as one string separated by newlines
     * @return
     */
    public static String getLog() {
        log("See " + logs.size() + " entries", Color.YELLOW);
        String logStr = "";

        // make the logs into one long string
        for (int i = 0; i < logs.size(); i++) {
            // Each entry is followed by a newline.
            String nextEntry = logs.get(i);
            logStr += nextEntry + "\n";
        }
        // trim removes the final newline; an empty list gives "".
        return logStr.trim();
    }

    /**
     * Called from the uncaught exception handler when the app crashes
     *
     * @param thread
     * @param t
     * @param crashedActivity
     */
    public static void crashed(final Thread thread, final Throwable t, final BaseActivity crashedActivity, final String appVersion) {
        // The trace and the buffered log are captured on the crashing thread. A new thread then
        // sends them, closes the task's activities and exits the process.
        logError("CRASHED");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        final String traceback = sw.toString();
        final String log = getLog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                DB.sendCrashLog(traceback, log, appVersion);
                // finishAffinity closes this activity and those below it in the same task, after
                // DB.sendCrashLog has returned.
                crashedActivity.finishAffinity();
                // Exit status 1 ends the process.
                System.exit(1);
            }
        }).start();
    }

    /**
     * Retrieves the logcat log as a string
     * (returns null if unable to retrieve the log)
     */
    private static String extractLog(Context activityContext) {
        // Returns a header holding the SDK level, device model and package versionCode, followed
        // by the full logcat dump; any IOException yields null instead.
        PackageManager manager = activityContext.getPackageManager();
        PackageInfo info = null;
        try {
            // If the lookup fails, info stays null and the header prints "(null)" as the app
            // version.
            info = manager.getPackageInfo(activityContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
        }
        String model = Build.MODEL;
        // The manufacturer is added in front of the model unless the model already starts with it.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        String log = "";
        InputStreamReader reader = null;

        try {
            String cmd;
            // On API 15 and below a tag filter is passed, in which *:s silences every tag not
            // listed; newer versions dump the whole log. -d makes logcat print the buffer and
            // exit.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                cmd = "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s";
            } else {
                cmd = "logcat -d -v time";
            }

            log("executing command");

            Process process = Runtime.getRuntime().exec(cmd);

            log("called exec");

            reader = new InputStreamReader(process.getInputStream());
            log += "Android version: " + Build.VERSION.SDK_INT + "\n"; //android version
            log += "Device: " + model + "\n"; // device
            log += "App version: " + (info == null ? "(null)" : info.versionCode) + "\n"; // app version

            log("reading res");
            char[] buffer = new char[10000];
            buffer[0] = 0;
            // Reads at most 9999 characters per pass into the buffer and appends each character
            // read, until read returns -1.
            int len = reader.read(buffer, 0, buffer.length - 1);
            while (len > -1) {
                log("read " + len + " characters");
                for (int i = 0; i < len; i++) {
                    log += buffer[i];
                }
                buffer[0] = 0;
                len = reader.read(buffer, 0, buffer.length - 1);
            }

            reader.close();
        } catch (IOException e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
            // Any partial text is discarded, and null tells the caller that the dump failed.
            log = null;
        }
        return log;
    }

    /**
     * Writes a log message to the app Log
     *
     * @param s         the message to print
     * @param logType   a Color constant selecting the log level
     */
    private static void log(String s, int logType) {
        // This is the same Color-to-level mapping as in SignIn: RED for error, BLUE for debug,
        // YELLOW for warn, GREEN for info, and anything else for verbose.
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
    private static void log(String s) {
        log(s, Color.BLACK);
    }

    /**
     * Logs an error message
     *
     * @param s
     */
    private static void logError(String s) {
        log(s, Color.RED);
    }
}
