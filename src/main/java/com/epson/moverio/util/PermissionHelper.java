/*
 * Requests, in one call, whichever camera, microphone and external-storage permissions the
 * activity does not hold yet, as soon as the helper is constructed. onRequestPermissionsResult
 * only logs each permission the user denied. It ignores results that carry any other request code.
 */
package com.epson.moverio.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks, on creation, for the permissions the headset camera needs (camera, microphone, storage
 * for captures) that the app does not hold yet. The activity forwards its
 * onRequestPermissionsResult here.
 */
public class PermissionHelper {
    private static final String TAG = PermissionHelper.class.getSimpleName();
    private static final int REQUEST_CODE = 0x1030;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public PermissionHelper(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When all are already granted nothing is requested, so no result with this code arrives.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Bounding by both lengths keeps an empty or short result, such as an interrupted request
        // gives, from indexing past either array.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Permission denied: " + permissions[i]);
            }
        }
    }
}
