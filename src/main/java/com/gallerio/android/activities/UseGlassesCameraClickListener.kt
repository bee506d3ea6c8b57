/*
 * Switches the local video source to the glasses camera. It hides the camera-switch button and
 * re-maps the local participant to the video view that matches the current glasses connection. It
 * then reconnects the call and reorders the layouts half a second later.
 */
package com.gallerio.android.activities

import android.os.Handler
import android.view.View
import android.widget.ImageView

import com.custom.twilio.MySurfaceView
import com.gallerio.android.R
import com.twilio.video.VideoView

internal class UseGlassesCameraClickListener(private val activity: TwilioActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.useCameraPhone = false
        val changeCameraBtn = activity.findViewById<ImageView>(R.id.changeCameraBtn)
        changeCameraBtn.visibility = View.GONE
        try {
            // The participant's entry is removed and re-added so it points to exactly one view. If
            // there is no local participant, the error is printed and the reconnect still runs.
            activity.videoViewMap.remove(activity.localParticipant!!)
            if(activity.isConnectedMoverioBt35()){
                activity.videoViewMap.put(activity.localParticipant!!, activity.findViewById<View>(R.id.local_participant_video_texture_view_2) as MySurfaceView)
            }else{
                activity.videoViewMap.put(activity.localParticipant!!, activity.findViewById<View>(R.id.local_participant_video_texture_view) as VideoView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        activity.reconnectTwilio()
        // orderLayouts() runs 500 ms after reconnectTwilio() returns, not right away.
        Handler().postDelayed({
            activity.orderLayouts()
        }, 500)
    }
}
