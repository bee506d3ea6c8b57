/*
 * Shrinks bitmaps so neither side exceeds 240 pixels, and checks the storage read permission
 * before images are read. checkPermission only starts the request. The user's answer reaches the
 * calling activity's onRequestPermissionsResult under
 * MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, so a caller that gets false must wait for that
 * callback.
 */
package com.gallerio.android.services.takePhoto

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object UploadImage {

    /**
     * Request code handed to requestPermissions; the result callback must compare against this
     * value.
     */
    var MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123
        private set

    fun compressImage(image: Bitmap): Bitmap {
        var width = image.width
        var height = image.height
        // Width is capped first, then height is checked again on the already scaled size: 300x1000
        // becomes 240x800, then 72x240, while 480x320 stops at 240x160. Integer division
        // truncates.
        if (width > 240) {
            height = height * 240 / width
            width = 240
        }
        if (height > 240) {
            width = width * 240 / height
            height = 240
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    /**
     * Returns true below API 23, where the permission is granted at install, or when it is already
     * granted. Otherwise it asks for it and returns false.
     */
    fun checkPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // context must be an Activity or this cast throws.
                if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    val alertBuilder = AlertDialog.Builder(context)
                    alertBuilder.setCancelable(true)
                    alertBuilder.setTitle("Sin permiso")
                    alertBuilder.setMessage("Sin permiso de almacenamiento")
                    alertBuilder.setPositiveButton(android.R.string.yes) { _, _ ->
                        ActivityCompat.requestPermissions(context,
                                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                    }

                    val alert = alertBuilder.create()
                    alert.show()
                } else {
                    ActivityCompat.requestPermissions(context,
                            arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                }
                return false
            }
        }
        return true
    }
}
