/*
 * Touch listener that never consumes events and leaves them to the view's default handling.
 */
package com.gallerio.android.activities

import android.view.MotionEvent
import android.view.View

internal object PassThroughTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false
    }
}
