/*
 * Builds a standard toast and restyles its default view: on API 23 and up it gets a custom
 * drawable background, and its text is white, 14sp and without a shadow.
 */
package com.custom.view

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.gallerio.android.R

class MyToast {
    companion object {
        fun makeText(context: Context?, message: String?, lenght:Int): Toast {
            val toast = Toast.makeText(context, message, lenght)!!
            val v = toast.view
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                v.background = context!!.getDrawable(R.drawable.btn_toast)
            }
            // Relies on the platform toast layout exposing its text view as android.R.id.message.
            val text = v.findViewById<View>(android.R.id.message) as TextView
            text.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            text.setTextColor(Color.WHITE)
            text.textSize = 14f
            return toast
        }
    }
}
