package com.gallerio.android.activities

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import com.custom.font.Roboto
import com.gallerio.android.R
import com.gallerio.android.models.AnnotationMessage
import com.gallerio.android.models.Call
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.User
import com.gallerio.android.services.socket.SocketCalling
import com.twilio.video.Participant
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.TwilioException
import de.hdodenhof.circleimageview.CircleImageView

class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback, SocketCalling.AnnotationsInterface, ActivityCompat.OnRequestPermissionsResultCallback {

    var call: Call? = null
    private var audioManager: AudioManager? = null
    /**
     * Written only by configureAudio; each call replaces the saved value.
     */
    private var previousAudioMode = 0
    private var previousMicrophoneMute = false
    /**
     * Keyed by Participant object; the unsubscribe handler compares entries by identity.
     */
    val videoViewMap: HashMap<Participant, View> = HashMap()

    private fun remoteParticipantListener(): RemoteParticipant.Listener {
        return object : RemoteParticipant.Listener {
            override fun onAudioTrackPublished(rP: RemoteParticipant, rATP: RemoteAudioTrackPublication) {
            }

            override fun onAudioTrackSubscribed(rP: RemoteParticipant, rATP: RemoteAudioTrackPublication, remoteAudioTrack: RemoteAudioTrack) {
            }

            override fun onAudioTrackSubscriptionFailed(rP: RemoteParticipant, rATP: RemoteAudioTrackPublication, twilioException: TwilioException) {
            }

            override fun onAudioTrackUnpublished(rP: RemoteParticipant, rATP: RemoteAudioTrackPublication) {
            }

            override fun onAudioTrackUnsubscribed(rP: RemoteParticipant, rATP: RemoteAudioTrackPublication, remoteAudioTrack: RemoteAudioTrack) {
            }

            override fun onAudioTrackDisabled(rP: RemoteParticipant, rATP: RemoteAudioTrackPublication) {
            }

            override fun onAudioTrackEnabled(rP: RemoteParticipant, rATP: RemoteAudioTrackPublication) {
            }

            override fun onDataTrackPublished(rP: RemoteParticipant, rDTP: RemoteDataTrackPublication) {}
            override fun onDataTrackSubscribed(rP: RemoteParticipant, rDTP: RemoteDataTrackPublication, remoteDataTrack: RemoteDataTrack) {}
            override fun onDataTrackSubscriptionFailed(rP: RemoteParticipant, rDTP: RemoteDataTrackPublication, twilioException: TwilioException) {}
            override fun onDataTrackUnpublished(rP: RemoteParticipant, rDTP: RemoteDataTrackPublication) {}
            override fun onDataTrackUnsubscribed(rP: RemoteParticipant, rDTP: RemoteDataTrackPublication, remoteDataTrack: RemoteDataTrack) {}
            @SuppressLint("ResourceType")
            override fun onVideoTrackDisabled(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication) {

            }

            override fun onVideoTrackEnabled(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication) {}
            override fun onVideoTrackPublished(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication) {
            }

            override fun onVideoTrackSubscriptionFailed(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication, twilioException: TwilioException) {
            }

            override fun onVideoTrackSubscribed(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication, rVT: RemoteVideoTrack) {
                addRemoteParticipantVideo(rP, rVT)
            }

            override fun onVideoTrackUnpublished(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication) {
            }

            override fun onVideoTrackUnsubscribed(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication, rVT: RemoteVideoTrack) {
                // Every entry's parent is searched for a RelativeLayout child, including entries
                // for other participants.
                for (entry in videoViewMap.entries) {
                    val key: Participant = entry.key
                    val value: View = entry.value
                    var userImage: CircleImageView? = null
                    var userName: Roboto? = null
                    var rlRendererPP: RelativeLayout? = null
                    // Take the last RelativeLayout child of the renderer's parent
                    for (i in (value.parent as RelativeLayout).childCount downTo 0) {

                        // getChildAt(childCount) returns null, so the first pass never matches.
                        // The break keeps the highest-index RelativeLayout child.
                        if ((value.parent as RelativeLayout).getChildAt(i) is RelativeLayout) {
                            Log.i("childcount", "hijo relative" + i)
                            rlRendererPP = (value.parent as RelativeLayout).getChildAt(i) as RelativeLayout
                            break
                        }
                    }
                    // Entries are matched by identity string rather than by Participant object, so
                    // a different instance with the same identity still matches.
                    if (rP.identity == key.identity) {
                        // With no break and a downward scan, the lowest-index CircleImageView and
                        // Roboto children are the ones kept.
                        for (i in (value.parent as RelativeLayout).childCount downTo 0) {
                            if ((value.parent as RelativeLayout).getChildAt(i) is CircleImageView) {
                                Log.i("childcount", "hijo relative" + i)
                                userImage = (value.parent as RelativeLayout).getChildAt(i) as CircleImageView
                            }
                            if ((value.parent as RelativeLayout).getChildAt(i) is Roboto) {
                                Log.i("childcount", "hijo relative" + i)
                                userName = (value.parent as RelativeLayout).getChildAt(i) as Roboto
                            }
                        }
                        if (userName != null || userImage != null) {
                            userName!!.visibility = View.GONE
                            userImage!!.visibility = View.GONE
                            // The renderer stays visible with a transparent background once its
                            // avatar and name are hidden.
                            value.background = (getDrawable(R.color.fui_transparent))
                            value.visibility = View.VISIBLE
                        }
                        rlRendererPP!!.visibility = View.GONE
                    }
                }
                // Runs after the overlay views are hidden, for every unsubscribed track, whether
                // or not an entry matched.
                removeParticipantVideo(rP)
            }
        }
    }

    override fun onOpenConection() {}
    override fun onCloseConection() {}
    override fun onChangeBatteryStatus(level: Int, scale: Int, icon: Int) {}
    override fun onAnnotationStarted(message: SignalingMessage<AnnotationMessage>) {
    }

    private fun getUserById(idUser: String): User? {
        // call and its group must be non-null. Returns the first user whose _id equals idUser, or
        // null when none does.
        for (userGroup in call!!.group!!.users) {
            if (idUser == userGroup.user._id) return userGroup.user
        }
        return null
    }

    /**
     * Modes 1 and 2 turn the speaker off. Any value other than 1 or 2 turns the speaker on, but
     * only 0 also stops SCO.
     */
    private fun configureAudio(sound_mode: Int) {
        //sound_mode -> 0:speacker, 1:earpiece, 2:bluetooth
        when (sound_mode) {
            0 -> {
                Log.i("configureAudioSoundMode", sound_mode.toString())
                // The current mode is read before MODE_IN_COMMUNICATION is set, so it holds the
                // mode in force before the call. A second call while already in communication mode
                // overwrites it with MODE_IN_COMMUNICATION.
                previousAudioMode = audioManager!!.mode
                requestAudioFocus()
                audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
                previousMicrophoneMute = audioManager!!.isMicrophoneMute
                audioManager!!.isMicrophoneMute = false
                // Always disable microphone mute during a WebRTC call.
                audioManager!!.isSpeakerphoneOn = true
                // Moving to the speaker stops any SCO link that mode 2 started.
                audioManager!!.stopBluetoothSco()
            }
            1 -> {
                Log.i("configureAudioSoundMode", sound_mode.toString())
                previousAudioMode = audioManager!!.mode
                requestAudioFocus()
                audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
                previousMicrophoneMute = audioManager!!.isMicrophoneMute
                audioManager!!.isMicrophoneMute = false
                // Always disable microphone mute during a WebRTC call.
                audioManager!!.isSpeakerphoneOn = false
            }
            2 -> {
                // Bluetooth SCO starts 1.5 s later, while mode, focus and speaker are set at once
                // below; this branch leaves the microphone mute state and previousMicrophoneMute
                // untouched.
                Handler().postDelayed({
                    audioManager!!.startBluetoothSco()
                    audioManager!!.isBluetoothScoOn = true
                }, 1500)
                previousAudioMode = audioManager!!.mode
                requestAudioFocus()
                audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager!!.isSpeakerphoneOn = false
            }
            else -> {
                previousAudioMode = audioManager!!.mode
                requestAudioFocus()
                audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
                previousMicrophoneMute = audioManager!!.isMicrophoneMute
                audioManager!!.isMicrophoneMute = false
                // Always disable microphone mute during a WebRTC call.
                audioManager!!.isSpeakerphoneOn = true
            }
        }
    }


    @SuppressLint("WrongConstant")
    private fun requestAudioFocus() {
        // AudioFocusRequest exists from API 26. Older versions use the stream-based request below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            // Transient gain is requested for voice-communication speech. Delayed gain is
            // accepted, and the empty listener means focus changes are ignored.
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { }
                    .build()
            audioManager!!.requestAudioFocus(focusRequest)
        } else {
            // The null listener means focus changes are not reported on this path.
            audioManager!!.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /**
     * Both flags are mutable; a new instance starts paused, with isTrazo false.
     */
    class PauseVideo(var isPause: Boolean = true, var isTrazo: Boolean = false)

    companion object
}
