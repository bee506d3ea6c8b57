/*
 * Runnable that asks the activity to refit the video content held by the given view's parent.
 */
package com.gallerio.android.activities

import android.view.View

import com.twilio.video.Participant

class OrderLayoutsRunnable2(private val orderLayouts: OrderLayoutsRunnable, private val key: Participant, private val value: View) : Runnable {

    override fun run() {
        orderLayouts.activity.fixSizeContentVideoTextureView(value.parent)
    }
}
