/*
 * Switches the local video source to the phone camera without reconnecting. It shows the
 * camera-switch button and re-maps the local view the same way the glasses listener does. It then
 * swaps the local video track in place: the old track is unpublished and released,
 * createAudioAndVideoTracks() builds a new one, and that track is published. Layouts are reordered
 * 500 ms later.
 */
package com.gallerio.android.activities

import android.os.Handler
import android.view.View
import android.widget.ImageView

import com.custom.twilio.MySurfaceView
import com.gallerio.android.R
import com.twilio.video.VideoView

internal class UsePhoneCameraClickListener(private val activity: TwilioActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.useCameraPhone = true
        val changeCameraBtn = activity.findViewById<ImageView>(R.id.changeCameraBtn)
        changeCameraBtn.visibility = View.VISIBLE
        try {
            activity.videoViewMap.remove(activity.localParticipant!!)
            if(activity.isConnectedMoverioBt35()){
                activity.videoViewMap.put(activity.localParticipant!!, activity.findViewById<View>(R.id.local_participant_video_texture_view_2) as MySurfaceView)
            }else{
                activity.videoViewMap.put(activity.localParticipant!!, activity.findViewById<View>(R.id.local_participant_video_texture_view) as VideoView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The track is unpublished before release, so the participant stops sending it before it
        // is freed. Nulling the field means no old track is left in place when the new one is
        // created.
        if (activity.localVideoTrack != null) {
            if (activity.localParticipant != null) {
                activity.localParticipant!!.unpublishTrack(activity.localVideoTrack!!)
            }
            activity.localVideoTrack!!.release()
            activity.localVideoTrack = null
        }
        activity.createAudioAndVideoTracks()
        // If the local participant or the new track is null, the !! throws and the empty catch
        // silently skips publishing.
        try {
            activity.localParticipant!!.publishTrack(activity.localVideoTrack!!)
        } catch (e: Exception) {
        }

        Handler().postDelayed({
            activity.orderLayouts()
        }, 500)
    }
}
