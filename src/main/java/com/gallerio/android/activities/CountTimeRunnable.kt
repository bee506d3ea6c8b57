/*
 * Runs one tick of the call's elapsed-time display. It refreshes the time button from the call's
 * creation time up to now and then hands back to countTime(). It also compares the stored glasses
 * state with a fresh check and, when they differ, schedules a reconnect two seconds later.
 */
package com.gallerio.android.activities

import android.os.Handler
import android.os.Looper
import android.widget.Button

import com.gallerio.android.R
import com.gallerio.android.utils.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

internal class CountTimeRunnable(private val activity: TwilioActivity) : Runnable {
    override fun run() {
        // Reconnect when the glasses were plugged in or removed since the last tick
        if(activity.isConnectedGlasses != activity.isConnectedMoverioBt35()){
            activity.isConnectedGlasses = activity.isConnectedMoverioBt35()
            Handler(Looper.getMainLooper()).postDelayed({
                activity.reconnectTwilio()
            }, 2000)
        }
        // The current time is formatted in GMT with a literal trailing Z, so Utils.getHourMinutes
        // gets both the start time and the current time as strings.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        val btnTime = activity.findViewById<Button>(R.id.btnTime)
        btnTime.text = Utils.getHourMinutes(activity.call!!.created!!, simpleDateFormat.format(Calendar.getInstance().time))
        activity.countTime()
    }

}
