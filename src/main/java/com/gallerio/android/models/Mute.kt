/*
 * Holds a mute flag, a TimeMute period and a date string.
 */
package com.gallerio.android.models

import android.annotation.SuppressLint

import com.gallerio.android.models.enums.TimeMute

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class Mute(
    var mute: Boolean = false,
    var time: TimeMute = TimeMute.NONE,
    @SuppressLint("SimpleDateFormat")
    var date: String? = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
        /**
         * Setting UTC is needed because the pattern writes a literal Z rather than the device's
         * own offset, so the default is the construction time in UTC.
         */
        timeZone = TimeZone.getTimeZone("UTC") }.format(
        Date()))
