package com.elbedor.android.lib.common.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;

import androidx.core.app.ActivityCompat;

import com.elbedor.android.lib.R;

public class RuntimePermissionHelper {

    /**
     * Request codes come back in onRequestPermissionsResult to tell the requests apart (0x65 is
     * 101, 0xca is 202). They must stay distinct and non-negative.
     */
    public static final int REQUEST_LOCATION = 0x65;

    public static final String BROADCAST_PERMISSION_GRANTED = "broadcast_permission_granted";
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";

    public static final int REQUEST_STORAGE = 0xca;

    /**
     * Coarse and fine location are requested together because isLocationPermissionEnabled only
     * reports true when both are granted.
     */
    private static final String[] PERMISSIONS_FOREGROUND_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Background access to location is only allowed for API >= Q.
     */
    private static final String[] PERMISSIONS_BACKROUND_LOCATION = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    private static final String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is
     * {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        if (grantResults.length < 1)
            return false;
        // An empty result array counts as not granted. The platform delivers one when the request
        // is interrupted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check that at least one given permissions has been granted by verifying that any entry
     * in the given array is
     * {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean verifyAnyPermission(int[] grantResults) {
        // Return true as soon as one permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // True if any entry is granted, e.g. coarse granted with fine denied. An empty array
            // gives false.
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Display a dialog with info on why the Location permission is needed.
     * The negative button triggers the permission request.
     */
    public static void showForegroundLocationRationaleDialog(final Context ctx) {
        // The dialog cannot be dismissed with back or by touching outside, so the user has to pick
        // a button. Only the negative button requests the permission, and the positive one just
        // closes the dialog.
        new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.dialog))
                .setMessage(R.string.runtime_permission_location_description)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ctx must be an Activity, or this cast throws when the button is tapped.
                        Activity activity = (Activity) ctx;
                        requestLocationPermission(activity);
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Checks if both the coarse and the fine Location permission are granted.
     *
     * @return true if both are granted, false otherwise.
     */
    public static boolean isLocationPermissionEnabled(Context context) {
        // If the user grants only coarse location, this returns false.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&

                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true, if the rationale should be shown. False otherwise.
     *
     * @param activity The current {@link Activity}
     * @return True, if the rationale permission should be shown. False otherwise.
     */
    public static boolean shouldShowLocationPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Requests the foreground Location permission if it has not been granted yet.
     *
     * @param activity The {@link Activity} that requests the permission
     * @return true if the permission was already granted, false if it has been requested.
     */
    public static boolean requestLocationPermission(Activity activity) {
        // The call returns false right away. The user's answer arrives later in
        // onRequestPermissionsResult with REQUEST_LOCATION.
        if (!isLocationPermissionEnabled(activity)) {
            // Location permission has not been granted
            ActivityCompat.requestPermissions(activity, PERMISSIONS_FOREGROUND_LOCATION, REQUEST_LOCATION);
            return false;
        }
        return true;
    }


    public static boolean isStoragePermissionEnabled(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestStoragePermission(Activity activity) {
        // The answer arrives later in onRequestPermissionsResult with REQUEST_STORAGE.
        if (!isStoragePermissionEnabled(activity)) {
            // Storage permission has not been granted
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_STORAGE);
            return false;
        }
        return true;
    }
}
