/*
 * Captures the process name, app label and display facts once in init(Context) and serves them
 * from static fields through plain getters. init finds the current process by matching its own pid
 * among running app processes, reads the label, takes the full display metrics, and reads the
 * English app name by briefly switching the resources locale. Getters return null or 0 until init
 * has run, and a failure inside init is logged and leaves later fields at those defaults.
 */
package com.elbedor.android.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ElbedorRuntimeHelper {

    /**
     * Suffixes that may follow the application id in a process name; isKnownProcess drops the id's
     * length from the name and looks the rest up here.
     */
    private static final Set<String> KNOWN_PROCESS_NAMES = new HashSet<>();

    private static String processName;

    private static String appName;

    private static String appNameEnglish;

    private static float deviceDensity;

    private static int deviceDpi;

    private static int deviceDisplayWidth;

    private static int deviceDisplayHeight;

    static {
        KNOWN_PROCESS_NAMES.add("");
        KNOWN_PROCESS_NAMES.add(":sync");
    }

    public static void init(Context context) {

        try {
            int pid = android.os.Process.myPid();

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // If no running process has our pid, processName keeps its previous value, which is
            // null on the first run.
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                    break;
                }
            }

            appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getRealMetrics reports the whole display without subtracting window decor, so width
            // and height can exceed the app window's own size.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);

            deviceDensity = metrics.density;
            deviceDpi = metrics.densityDpi;
            deviceDisplayWidth = metrics.widthPixels;
            deviceDisplayHeight = metrics.heightPixels;

            Resources r = context.getResources();
            Configuration c = r.getConfiguration();
            // updateConfiguration changes the shared Resources, so the old locale is saved and
            // written back after the read; otherwise later lookups would keep resolving English
            // strings.
            Locale old = c.locale;
            c.locale = Locale.ENGLISH;
            r.updateConfiguration(c, null);
            appNameEnglish = r.getString(R.string.app_name);
            c.locale = old;
            r.updateConfiguration(c, null);

        } catch (Throwable throwable) {
            Logger.e("ElbedorRuntimeHelper.init", throwable);
        }
    }

    public static String getProcessName() {
        return processName;
    }

    /**
     * False when init found no process name, since equals(null) is false.
     */
    public static boolean isMainProcess() {
        return ElbedorBuildConfig.getApplicationId().equals(processName);
    }

    public static boolean isKnownProcess() {
        String appId = ElbedorBuildConfig.getApplicationId();
        // Example: with id "a.b" and process "a.b:sync", dropping three characters leaves ":sync",
        // which is in the set; a null or shorter name returns false before substring is reached.
        if(ElbedorRuntimeHelper.processName == null || ElbedorRuntimeHelper.processName.length() < appId.length()) {
            return false;
        }
        return KNOWN_PROCESS_NAMES.contains(ElbedorRuntimeHelper.processName.substring(appId.length()));
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppNameEnglish() {
        return appNameEnglish;
    }

    public static float getDeviceDensity() {
        return deviceDensity;
    }

    public static int getDeviceDpi() {
        return deviceDpi;
    }

    public static int getDeviceDisplayWidth() {
        return deviceDisplayWidth;
    }

    public static int getDeviceDisplayHeight() {
        return deviceDisplayHeight;
    }
}
