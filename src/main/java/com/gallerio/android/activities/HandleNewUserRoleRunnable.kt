/*
 * Applies a change of master on the activity. Zoom is reset to 1x. When annotations are on, the
 * pointer-streaming touch handler moves from the old master's video view to the new master's view,
 * and then the master field is replaced. The zoom row is shown only when the local user is the new
 * master and no glasses are connected. Layouts are reordered last. Any exception is printed and
 * swallowed, so a failure partway leaves the earlier steps in effect.
 */
package com.gallerio.android.activities

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.custom.font.RobotoMedium
import com.gallerio.android.R
import com.gallerio.android.models.AnnotationMessage
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.User
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling

internal class HandleNewUserRoleRunnable(private val activity: TwilioActivity, private val user: User?) : Runnable {
    override fun run() {
        try {
            activity.actualZoom = 1
            val txtZoom = activity.findViewById<RobotoMedium>(R.id.txtZoom)
            txtZoom.text = activity.actualZoom.toString() + "x"
            if (activity.annotationsOn) {
                for ((key, value) in activity.videoViewMap) {
                    // This still compares against the previous master because the field is
                    // reassigned only after the loop. The order matters here. The returned false
                    // lets touches on that view fall through.
                    if (key.identity == activity.master!!._id) {
                        value.setOnTouchListener { v, event -> false }
                    }
                    if (key.identity == user!!._id) {
                        // This emits the same pointer-moved message as AnnotationTouchListener,
                        // reading the pad size on each move and returning true so the rest of the
                        // gesture keeps arriving.
                        value.setOnTouchListener { v, event ->
                            if (event.action == MotionEvent.ACTION_MOVE) {
                                val socketCalling = SocketCalling.getInstance()
                                val eventType = SignalingEvent.CALL_SIGNALLING_IO_POINTER_MOVED.value
                                val from = activity.currentParallaxUser!!

                                val signaturePadLayout = activity.findViewById<RelativeLayout>(R.id.signaturePadLayout)
                                val parentWidth = signaturePadLayout.width.toFloat()

                                val parentHeight = signaturePadLayout.height.toFloat()

                                val point = event.x
                                val pointY = event.y

                                val annotationMessage = AnnotationMessage(parentWidth, parentHeight, point, pointY)
                                val signalingMessage = SignalingMessage(from, null, annotationMessage)
                                socketCalling.emitMessage(eventType, signalingMessage)
                            }
                            true
                        }
                    }
                }
            }

            activity.master = user

            // These are safe calls, so if both ids are null they compare equal and this branch is
            // taken.
            if (activity.master?._id == activity.currentParallaxUser?._id) {
                if(activity.isConnectedMoverioBt35()){
                    activity.findViewById<LinearLayout>(R.id.lnrZoom).visibility = View.GONE
                }else{
                    activity.findViewById<LinearLayout>(R.id.lnrZoom).visibility = View.VISIBLE
                }
            } else {
                activity.findViewById<LinearLayout>(R.id.lnrZoom).visibility = View.GONE
            }
            // A failure inside orderLayouts() is caught here and only logged, after the master and
            // zoom changes are already applied.
            try {
                activity.orderLayouts()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
