/*
 * Streams finger drags over a view to the socket signaling channel as pointer-moved events. Each
 * move is packed with the signature pad's current size and the touch point, so a receiver can
 * scale the point to its own layout.
 */
package com.gallerio.android.activities

import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import com.gallerio.android.R
import com.gallerio.android.models.AnnotationMessage
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling

internal class AnnotationTouchListener(private val activity: TwilioActivity) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE) {
            val socketCalling = SocketCalling.getInstance()
            val eventType = SignalingEvent.CALL_SIGNALLING_IO_POINTER_MOVED.value
            val from = activity.currentParallaxUser!!

            val signaturePadLayout = activity.findViewById<RelativeLayout>(R.id.signaturePadLayout)
            // The pad size is read again on every move, so a resized pad reports its new size;
            // event.x and event.y are relative to the touched view.
            val parentWidth = signaturePadLayout.width.toFloat()

            val parentHeight = signaturePadLayout.height.toFloat()

            val point = event.x
            val pointY = event.y

            val annotationMessage = AnnotationMessage(parentWidth, parentHeight, point, pointY)
            val signalingMessage = SignalingMessage(from, null, annotationMessage)
            socketCalling.emitMessage(eventType, signalingMessage)
        }
        // Returning true consumes every action, including the initial down, which keeps the
        // following move events coming to this listener.
        return true
    }
}
