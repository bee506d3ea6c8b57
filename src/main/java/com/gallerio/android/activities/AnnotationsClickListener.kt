/*
 * Turns on annotation mode when its view is clicked. It sets the activity's flag, swaps the show
 * and hide annotation panels, and announces the start over the signaling socket with the maximized
 * layout's size. It then attaches an AnnotationTouchListener to the master participant's video
 * view, so touches there become annotations.
 */
package com.gallerio.android.activities

import android.view.View
import android.widget.LinearLayout
import com.gallerio.android.R
import com.gallerio.android.models.AnnotationMessage
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling

class AnnotationsClickListener(
    private val activity: TwilioActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.annotationsOn = true
        activity.findViewById<LinearLayout>(R.id.imgAnnotations).visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.hideAnnotations).visibility = View.VISIBLE
        // The message is sent as currentParallaxUser, which throws if unset. Its payload gives the
        // maximized layout's width and height, with the other two values set to zero.
        SocketCalling.instance.emitMessage(
            SignalingEvent.CALL_SIGNALLING_IO_ANNOTATION_STARTED.value,
            SignalingMessage<AnnotationMessage>(
                activity.currentParallaxUser!!,
                null,
                AnnotationMessage(
                    activity.widthFromMaximizeLayout.toFloat(),
                    activity.heightFromMaximizeLayout.toFloat(),
                    0f,
                    0f
                )
            )
        )
        for ((participant, value) in activity.videoViewMap) {
            val videoView = value
            // Only the view whose participant identity equals the master's _id gets the touch
            // listener; every other view keeps its listener. master!! throws if no master is set.
            if (participant.identity == activity.master!!._id) {
                videoView.setOnTouchListener(AnnotationTouchListener(activity))
            }
        }
    }
}
