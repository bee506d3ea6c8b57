/*
 * Base activity that turns system broadcasts into calls on one optional WifiCallback. onCreate
 * creates the no-connection dialog and then registers five receivers; onDestroy unregisters the
 * same five. The receivers handle battery, wired headset, Bluetooth headset, USB attach/detach and
 * connectivity changes. The connectivity receiver also shows or dismisses the dialog. Subclasses
 * also get a full-screen helper and a check for which activity is on top of this app's tasks.
 */
package com.gallerio.android.activities

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.gallerio.android.dialogs.DialogNoWifi

/**
 * Covers the deprecated platform calls used below: systemUiVisibility, FLAG_FULLSCREEN, the
 * untyped getParcelableExtra and CONNECTIVITY_ACTION.
 */
@Suppress("DEPRECATION")
open class BaseActivity : AppCompatActivity(){
    /**
     * Assigned in onCreate before any receiver is registered, so the connectivity receiver always
     * finds it set; the same instance is shown and dismissed each time.
     */
    private lateinit var dialog : DialogNoWifi
    /**
     * Only one listener is held, and a later assignment replaces the earlier one; while it is null
     * every event is dropped.
     */
    var callback : WifiCallback? = null


    companion object {
        /**
         * Same effect as assigning the callback property directly.
         */
        fun setCallback(baseActivity: BaseActivity, cb: WifiCallback) {
            baseActivity.callback = cb
        }
    }

    /**
     * Forwards battery changed events to the callback.
     */
    private val batteryChangeReceiver = object : BroadcastReceiver() {
        // Values are passed on raw, with -1 when an extra is missing. With level 45 and scale 100,
        // the battery is at 45 percent. ACTION_BATTERY_CHANGED is sticky, so registering delivers
        // the current state right away.
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (callback != null) {
                    callback!!.onChangeBatteryStatus(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                            intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1), intent.getIntExtra("icon-small", -1))
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

        }
    }


    private val soundOutputChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (callback != null) {
                    // The headset "state" extra is forwarded as is, or -1 when it is absent.
                    callback!!.onChangeSoundOutputMode(intent.getIntExtra("state", -1))
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Attach is reported as 1 and detach as -1; an intent without a UsbDevice extra is ignored.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (device != null) {
                    callback?.onChangeUSBReceiver(1)
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent.action) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (device != null) {
                    callback?.onChangeUSBReceiver(-1)
                }
            }
        }

    }



    private val soundOutputChangeReceiverBt = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (callback != null) {
                    // The Bluetooth profile state extra is forwarded unchanged, or -1 when it is
                    // missing.
                    callback!!.onChangeSoundOutputModeBt(intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1))
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Opens the no-connection dialog while no network is connected, and closes it when one is back.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // EXTRA_NO_CONNECTIVITY is true only when no network at all is left; any other
            // connectivity broadcast counts as connected and closes the dialog.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                // Runs on every no-connectivity broadcast, so show may be called again on a dialog
                // that is already open; openDialog catches any exception.
                openDialog()
                callback?.onCloseConection()
            } else {
                closeDialog()
                callback?.onOpenConection()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the registrations below, since the connectivity receiver reads the
        // dialog.
        dialog = DialogNoWifi()
        registerReceiver(batteryChangeReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        registerReceiver(soundOutputChangeReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        registerReceiver(soundOutputChangeReceiverBt, IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"))

        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // One receiver gets both USB actions, and its onReceive tells them apart by intent.action.
        registerReceiver(usbReceiver, IntentFilter(filter))
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }


    /**
     * Hides the status and navigation bars so the content shows on full screen.
     */
    fun fullScreen(){
        val decorView = window.decorView
        // With non-sticky immersive mode, a swipe brings the bars back and they stay until this
        // runs again.
        val uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        decorView.systemUiVisibility = uiOptions
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * nameActivity is a simple class name in this app's activities package; the result is true only if
     * some task of this app has that exact activity on top.
     */
    fun checkActiveActivity(nameActivity: String): Boolean {
        val tasksactive = ArrayList<String>()
        // appTasks lists only this app's tasks.
        val am = baseContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val recentTaskInfos = am.appTasks
        //collect the top activity of each task, each one inserted at the front
        for (recentTaskInfo in recentTaskInfos) {
            // ComponentName.toString() gives "ComponentInfo{package/class}"; a missing top
            // activity becomes "null", which never matches.
            tasksactive.add(0, recentTaskInfo.taskInfo.topActivity.toString())
        }
        // With nameActivity "CallingActivity", this looks for
        // "ComponentInfo{com.gallerio.android/com.gallerio.android.activities.CallingActivity}".
        return tasksactive.contains("ComponentInfo{$packageName/$packageName.activities.$nameActivity}")

    }

    override fun onDestroy() {
        // Unregisters exactly the receivers registered in onCreate, before the superclass
        // teardown.
        unregisterReceiver(batteryChangeReceiver)
        unregisterReceiver(soundOutputChangeReceiver)
        unregisterReceiver(soundOutputChangeReceiverBt)
        unregisterReceiver(usbReceiver)
        unregisterReceiver(connectivityReceiver)
        super.onDestroy()
    }

    /**
     * Implementers get the raw intent values described on each receiver, all on the main thread.
     */
    interface WifiCallback{
        fun onChangeBatteryStatus(level: Int, scale: Int, icon: Int)
        fun onChangeSoundOutputMode(state: Int)
        fun onChangeSoundOutputModeBt(state: Int)
        fun onChangeUSBReceiver(state: Int)
        fun onOpenConection()
        fun onCloseConection()
    }

    private fun closeDialog() {
        try {
            // Only dismisses when isShow is true, and any exception is logged.
            if (dialog.isShow) {
                dialog.dismiss()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    private fun openDialog() {
        try {
            // The dialog is added with an empty fragment tag.
            dialog.show(supportFragmentManager, "")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

}
