/*
 * Checks runtime permissions and asks for any that are not yet granted. Each public check passes a
 * manifest permission and its request code to checkPermission. checkPermission returns true when
 * the permission is already held or the device runs below Android M. Otherwise it starts a system
 * request and returns false. The user's answer arrives later in the activity's
 * onRequestPermissionsResult under that request code, not in this return value.
 */
package com.gallerio.android.services

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object Permissions{
    /**
     * These request codes (124 to 127) tell the activity which permission a result belongs to, so
     * they must stay distinct.
     */
    const val READ_EXTERNAL_STORAGE = 124
    const val CAMERA = 125
    private const val RECEIVE_SMS = 126
    const val WRITE_EXTERNAL_STORAGE = 127


    fun checkStorage(context: Context) : Boolean {
        return checkPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
    }


    fun checkWrite(context: Context) : Boolean {
        return checkPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }


    fun checkCamera(context: Context) : Boolean {
        return checkPermission(context, android.Manifest.permission.CAMERA, CAMERA)
    }

    fun checkSMS(context: Context) : Boolean  {
        return checkPermission(context, android.Manifest.permission.RECEIVE_SMS, RECEIVE_SMS)
    }


    private fun checkPermission(context: Context, permission : String, code: Int) : Boolean {


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            if(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
                return true
            else{
                // The cast requires the caller to pass an Activity; any other Context throws
                // ClassCastException here.
                val activity : Activity = context as Activity

                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    ActivityCompat.requestPermissions(activity, arrayOf(permission), code)

                }else{
                    ActivityCompat.requestPermissions(activity, arrayOf(permission), code)
                }

                return false
            }
        }
        // Below Android M, permissions are granted at install time, so no runtime check is needed.
        return true
    }
}
