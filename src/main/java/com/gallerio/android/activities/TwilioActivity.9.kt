package com.gallerio.android.activities

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.User
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling
import com.twilio.video.LocalParticipant
import com.twilio.video.Participant
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.VideoScaleType
import com.twilio.video.VideoTrack
import com.twilio.video.VideoView
import java.util.HashMap
import java.util.Stack

/**
 * Silences null-comparison warnings on values the compiler already treats as non-null, such as the
 * check on master that follows its own !!.
 */
@Suppress("SENSELESS_COMPARISON")
class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback, SocketCalling.AnnotationsInterface, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * When true, onDisconnected skips rebuilding the video views.
     */
    private var disconnectedFromOnDestroy: Boolean = false
    /**
     * Once true, later participant joins and leaves no longer clear the drawings or emit
     * MASTER_PLAY_VIDEO.
     */
    private var playVideo: Boolean = false
    /**
     * Keyed by participant identity. True means the video track was disabled when that
     * participant's video was added.
     */
    lateinit var usersWithoutCamera: HashMap<String, Boolean>

    private var room: Room? = null
    private var localParticipant: LocalParticipant? = null
    private var remoteParticipantIdentity: String? = null
    private var currentParallaxUser : User? = null
    /**
     * A view is either mapped to a participant here or waiting in availableVideoTextureViews for
     * reuse.
     */
    private lateinit var videoViewMap:HashMap<Participant, View>
    private val listDrawMessages  = arrayListOf<String>()
    private lateinit var availableVideoTextureViews : Stack<View>
    private  var master : User? = null

    companion object

    /**
     * Takes a pooled view and records the participant's camera state. The track must be non-null,
     * or the !! on addRenderer throws.
     */
    private fun addRemoteParticipantVideo(
        remoteParticipant: RemoteParticipant,
        videoTrack: VideoTrack?) {
        Log.i("ADDREMOTEPARTICIPANT","addRemoteParticipantVideo");
        var view = getAvailableVideoTextureView()
        // The tag holds the track so that removeParticipantVideo can detach the renderer later.
        view.tag = videoTrack

        this.videoViewMap[remoteParticipant] = view

        view.visibility = View.VISIBLE
        videoTrack!!.addRenderer((view as VideoView))
        (view as VideoView).setMirror(false)
        (view as VideoView).setVideoScaleType(VideoScaleType.ASPECT_FIT)
        if (videoTrack.isEnabled) {

            Log.i("ADDREMOTEPARTICIPANT","addRemoteParticipantVideo IF");
            val parent = view.getParent() as RelativeLayout
            var relativeLView : RelativeLayout ? = null
            // Find the last RelativeLayout sibling of the video view (used for the name label)
            for( i in parent.childCount downTo 0)
            {
                if((view.getParent() as RelativeLayout).getChildAt(i) is RelativeLayout )
                {
                    relativeLView = (view.getParent() as RelativeLayout).getChildAt(i) as RelativeLayout
                    break
                }

            }


            usersWithoutCamera[remoteParticipant.identity] = false

            if(remoteParticipant.identity != master!!.get_id() &&  master != null)
            {
                getNameUser(remoteParticipant.identity,relativeLView!!)
            }
        }
        else
        {
            Log.i("ADDREMOTEPARTICIPANT", "addRemoteParticipantVideo IF 2")
            usersWithoutCamera[remoteParticipant.identity] = true

        }


    }

    /**
     * The master hand-off runs for any participant who leaves. The video is removed only for the
     * participant matching remoteParticipantIdentity. Exceptions are printed and swallowed.
     */
    private fun removeRemoteParticipant(remoteParticipant: RemoteParticipant) {

        try {
            // The master left: the current user becomes the master
            if(remoteParticipant.identity == master!!.get_id())
            {
                changeMaster(MyApplication.user)
            }


            if (remoteParticipant.identity != remoteParticipantIdentity) {
                return
            }

            // Only the first video publication is checked, and its view is released only if the
            // track is subscribed.
            if (!remoteParticipant.remoteVideoTracks.isEmpty()) {
                val remoteVideoTrackPublication = remoteParticipant.remoteVideoTracks[0]
                if (remoteVideoTrackPublication.isTrackSubscribed) {
                    removeParticipantVideo(remoteParticipant)
                }
            }
        }
        catch (ex : Exception)
        {
            ex.printStackTrace()
        }
    }

    /**
     * The participant must already have a mapped view. The lookup and cast sit outside the try, so
     * a missing entry throws to the caller.
     */
    private fun removeParticipantVideo(remoteParticipant: RemoteParticipant) {
        var view = videoViewMap[remoteParticipant]!!



        // Detaching the renderer comes first. Once the tag is cleared, the track can no longer be
        // found from the view.
        val track = view.tag as VideoTrack
        try {
            track.removeRenderer((view as VideoView))

            (view as VideoView).tag = null
            videoViewMap.remove(remoteParticipant)
            (view as VideoView).visibility = View.GONE
            // Returning the view to the stack lets a later participant reuse it.
            availableVideoTextureViews.add(view)
        }
        catch (ex :java.lang.Exception)
        {
            ex.printStackTrace()
        }
    }

    private fun roomListener(): Room.Listener {
        return object : Room.Listener {
            override fun onConnected(room: Room) {
                // localParticipant is set before the existing participants are added.
                Log.i("roomListener","onConnected"); localParticipant = room.localParticipant
                setTitle(room.name)
                for (remoteParticipant in room.remoteParticipants) {
                    addRemoteParticipant(remoteParticipant)
                }
            }

            override fun onReconnecting(
                room: Room,
                twilioException: TwilioException) {
                Log.i("roomListener","onReconnecting");
                val reconnectingProgressBar = findViewById<ProgressBar>(R.id.reconnecting_progress_bar)
                reconnectingProgressBar.visibility = View.VISIBLE
            }

            override fun onReconnected(room: Room) {
                Log.i("roomListener","onReconnected");
                val reconnectingProgressBar = findViewById<ProgressBar>(R.id.reconnecting_progress_bar)
                reconnectingProgressBar.visibility = View.GONE

            }

            override fun onConnectFailure(room: Room, e: TwilioException) {
                Log.i("roomListener","onConnectFailure");
            }

            override fun onDisconnected(room: Room, e: TwilioException?) {
                Log.i("roomListener","onDisconnected");
                localParticipant = null
                val reconnectingProgressBar = findViewById<ProgressBar>(R.id.reconnecting_progress_bar)
                reconnectingProgressBar.visibility = View.GONE
                this@TwilioActivity.room = null
                // Only reinitialize the UI if disconnect was not called from onDestroy()
                if (!disconnectedFromOnDestroy) {
                        initializeVideoTextureViews()
                }
            }

            override fun onParticipantConnected(
                room: Room,
                remoteParticipant: RemoteParticipant) {
                Log.i("roomListener","onParticipantConnected");
                // The first join after connecting clears the drawings and emits MASTER_PLAY_VIDEO,
                // once.
                if(!playVideo)
                    {
                        deleteAllDraw()
                        SocketCalling.getInstance()
                            .emitMessage(
                                SignalingEvent.CALL_SIGNALLING_IO_MASTER_PLAY_VIDEO.value,
                                SignalingMessage(currentParallaxUser!!, master!!, null)
                            )
                        playVideo = true
                    }
                addRemoteParticipant(remoteParticipant)
            }

            override fun onParticipantDisconnected(
                room: Room,
                remoteParticipant: RemoteParticipant) {
                Log.i("roomListener","onParticipantDisconnected");
                // Here the master is matched by sid, while removeRemoteParticipant matches it by
                // identity. While playVideo is false, a departure clears the drawings and emits
                // MASTER_PLAY_VIDEO once. After that, it only removes the participant.
                if(remoteParticipant.sid == master!!.get_id() && listDrawMessages.size > 0 && !playVideo)
                {
                    removeRemoteParticipant(remoteParticipant)
                    deleteAllDraw()
                    SocketCalling.getInstance()
                        .emitMessage(
                            SignalingEvent.CALL_SIGNALLING_IO_MASTER_PLAY_VIDEO.value,
                            SignalingMessage(currentParallaxUser!!, master!!, null)
                        )
                    playVideo = true

                }
                else if(!playVideo)
                {
                    removeRemoteParticipant(remoteParticipant)
                    deleteAllDraw()
                    SocketCalling.getInstance()
                        .emitMessage(
                            SignalingEvent.CALL_SIGNALLING_IO_MASTER_PLAY_VIDEO.value,
                            SignalingMessage(currentParallaxUser!!, master!!, null)
                        )
                    playVideo = true
                }
                else
                {
                    removeRemoteParticipant(remoteParticipant)

                }
            }

            override fun onRecordingStarted(room: Room) {
                /*
                 * Indicates when media shared to a Room is being recorded.
                 */
            }

            override fun onRecordingStopped(room: Room) {
                /*
                 * Indicates when media shared to a Room is no longer being recorded.
                 */
            }
        }
    }






}
