package com.gallerio.android.activities

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.app.ActivityCompat
import com.custom.font.RobotoBold
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.dialogs.DialogAddMembersVideoCall
import com.gallerio.android.fragments.ChatVideoFragment
import com.gallerio.android.models.AnnotationMessage
import com.gallerio.android.models.Call
import com.gallerio.android.models.File
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.User
import com.gallerio.android.models.WebRtcFile
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.Participant
import com.twilio.video.VideoScaleType
import com.twilio.video.VideoView

class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback,
        SocketCalling.AnnotationsInterface, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Maps each remote participant to the view that renders it. The long-click handlers and the
     * annotation toggle look participants up here by view or identity.
     */
    internal val videoViewMap = HashMap<Participant, View>()
    private var playVideo = false
    internal var master: User? = null
    internal var currentParallaxUser: User? = null
    private var masterRelativeLayout: RelativeLayout? = null
    internal var call: Call? = null
    private var fileShared: File? = null
    internal var heightFromMaximizeLayout = 0
    internal var widthFromMaximizeLayout = 0
    internal var callId: String? = null
    /**
     * 1-based zoom level, kept equal to seekBar progress + 1. Starting at 1 matches a progress of
     * 0, so no zoom message goes out until the bar moves.
     */
    internal var actualZoom: Int = 1
    private var fragmentChat: ChatVideoFragment? = null
    internal var annotationsOn: Boolean = false
    private var localAudioTrack: LocalAudioTrack? = null
    internal var localVideoTrack: LocalVideoTrack? = null

    /**
     * Payload for the pause and play video events. isPause defaults to true when it is not passed.
     */
    class PauseVideo(var isPause: Boolean = true, var isTrazo: Boolean = false)

    companion object

    private fun initViews() {

        val buttonsLinearLayout = findViewById<LinearLayout>(R.id.buttons_linear_layout)

        findViewById<LinearLayout>(R.id.moreOptions).setOnClickListener {
            hideMenu(findViewById<LinearLayout>(R.id.buttons_linear_layout))
            showMenu(findViewById<RelativeLayout>(R.id.layoutMoreOptions))
        }

        findViewById<ImageView>(R.id.btnMoreClose).setOnClickListener {
            hideMenu(findViewById<RelativeLayout>(R.id.layoutMoreOptions))
            showMenu(findViewById<LinearLayout>(R.id.buttons_linear_layout))
        }

        // Starting state: the extra options panel is hidden and the main button row is shown. The
        // two click handlers above swap between them.
        hideMenu(findViewById<RelativeLayout>(R.id.layoutMoreOptions))
        showMenu(buttonsLinearLayout)


        findViewById<TextView>(R.id.imgChangeMaster).setOnClickListener {
            // The dialog opens only when the signed-in user is not already master.
            if (!MyApplication.user.equals(master)) {
                openDialogMaster { option ->
                    if (option == R.id.optionMeMaster) {

                    } else if (option == R.id.optionUserMaster) {
                        // call and its members must be loaded before this option is picked.
                        val userDialog =
                                UserDialog(this@TwilioActivity, this@TwilioActivity.call!!.members!!)
                        userDialog.show(supportFragmentManager, "")
                    }
                }


            }
        }

        findViewById<LinearLayout>(R.id.imgAddUser).setOnClickListener {
            DialogAddMembersVideoCall(object : DialogAddMembersVideoCall.Callback {
                override fun onSuccess() {

                }
            }, this@TwilioActivity.call!!.group!!, callId!!).show(
                    supportFragmentManager, "")
        }

        findViewById<LinearLayout>(R.id.imgOpenFiles).setOnClickListener {
            runOnUiThread {
                // Opening files needs a bound session on the profile. Without one, a toast is
                // shown and no activity starts.
                if (MyApplication.user.profile!!.hasBoundSession) {
                    var i = Intent(this@TwilioActivity, AddPropertyActivity::class.java)

                    var addDropBox = "0"

                    i.putExtra("addDropBox", addDropBox)
                    i.putExtra("goToAddMultimedia", "0")
                    i.putExtra(Constants.PROPERTY_TYPE, Constants.HOMES)
                    this@TwilioActivity.startActivity(i)

                } else
                    toast(
                            this@TwilioActivity,
                            "Para compartir archivos, no tiene un dispositivo de lentes vinculado."
                    )
            }
        }


        with(findViewById<LinearLayout>(R.id.hideAnnotations)) {
            this.setOnClickListener {
                annotationsOn = false
                this@TwilioActivity.findViewById<LinearLayout>(R.id.imgAnnotations).visibility = View.VISIBLE
                this@TwilioActivity.findViewById<LinearLayout>(R.id.hideAnnotations).visibility = View.GONE
                // The end-of-annotation message carries the maximized layout size with zero
                // coordinates. The size fields are 0 until the layout has been measured.
                SocketCalling.instance.emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_ANNOTATION_ENDED
                                .value, SignalingMessage(
                        currentParallaxUser!!,
                        null,
                        AnnotationMessage(
                                widthFromMaximizeLayout.toFloat(),
                                heightFromMaximizeLayout.toFloat(),
                                0F,
                                0F
                        )
                )
                )
                // Participants are matched to users by comparing identity with get_id(). This
                // needs master to be set before annotations are hidden.
                for ((key, value) in videoViewMap) {
                    if (key.identity == master!!.get_id()) {
                        // Touches on the master's view are no longer consumed for drawing
                        value.setOnTouchListener { _, _ -> false }
                    }
                }
            }
        }

        with(findViewById<LinearLayout>(R.id.imgAnnotations)) {
            this.setOnClickListener {
                annotationsOn = true
                this@TwilioActivity.findViewById<LinearLayout>(R.id.imgAnnotations).visibility = View.GONE
                this@TwilioActivity.findViewById<LinearLayout>(R.id.hideAnnotations).visibility = View.VISIBLE
            }
        }

        findViewById<ImageView>(R.id.changeCameraBtn).setOnClickListener {
            switchCamera()
        }

        findViewById<ImageView>(R.id.maximizeFile).setOnClickListener {
            findViewById<FrameLayout>(R.id.fragment_file).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.maximizeFile).visibility = View.GONE

        }
        findViewById<ImageView>(R.id.turnOffCamera)!!.setOnClickListener {
            // The enabled state of the local track decides the icon, the new state and the event
            // sent. localVideoTrack must be set before this button is used.
            if (localVideoTrack!!.isEnabled) {
                findViewById<ImageView>(R.id.turnOffCamera).setImageDrawable(getDrawable(R.drawable.ic_video_camera_off))
                localVideoTrack!!.enable(false)
                SocketCalling.instance.emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_PAUSE_VIDEO.value,
                        SignalingMessage(currentParallaxUser!!, null, PauseVideo(false))
                )

            } else {
                findViewById<ImageView>(R.id.turnOffCamera).setImageDrawable(getDrawable(R.drawable.ic_video_camera_on))
                localVideoTrack!!.enable(true)
                SocketCalling.instance.emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_PLAY_VIDEO.value,
                        SignalingMessage(
                                currentParallaxUser!!,
                                currentParallaxUser!!,
                                PauseVideo(false)
                        )
                )
            }
        }

        findViewById<LinearLayout>(R.id.stopVideoBtn)!!.setOnClickListener {
            // playVideo is toggled locally after each emit, and it starts false, so the first tap
            // sends MASTER_PLAY_VIDEO.
            if (playVideo) {
                SocketCalling.instance.emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_MASTER_PAUSE_VIDEO.value,
                        SignalingMessage(currentParallaxUser!!, master!!, null)
                )
                playVideo = false
            } else {
                // Existing drawings are cleared before telling the master to play again.
                deleteAllDraw()
                SocketCalling.instance.emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_MASTER_PLAY_VIDEO.value,
                        SignalingMessage(currentParallaxUser!!, master!!, null)
                )
                playVideo = true
            }

        }

        findViewById<ImageView>(R.id.muteBtn)!!.setOnClickListener {
            // Mute is ignored until an audio track exists. The icon is chosen from the state read
            // after toggling, so it always matches the track.
            if (localAudioTrack != null) {
                localAudioTrack!!.enable(!localAudioTrack!!.isEnabled)
                findViewById<ImageView>(R.id.muteBtn)!!.setImageResource(
                        if (localAudioTrack!!.isEnabled)
                            R.drawable.ic_microphone
                        else R.drawable.ic_microphone_off
                )
            }
        }

        findViewById<RobotoBold>(R.id.imgScreenShotClose).setOnClickListener {
            Log.i("ScreenShotEvent", "imgScreenShotClose")
            findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.GONE
        }

        findViewById<RobotoBold>(R.id.imgScreenShotOpen).setOnClickListener {
            Log.i("ScreenShotEvent", "imgScreenShotOpen")
            // Re-sends the last shared file with "LOAD", so fileShared must already be set when
            // this panel is visible.
            SocketCalling.instance.emitMessage(
                    SignalingEvent.CALL_SIGNALLING_IO_SHARE_FILE.value,
                    SignalingMessage(
                            currentParallaxUser!!,
                            null,
                            WebRtcFile(fileShared!!, "LOAD", "", currentParallaxUser!!)
                    )
            )
            findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.img_comment).setOnClickListener {

            showMenu(findViewById<LinearLayout>(R.id.lnrFragmentMessages))
            hideMenu(findViewById<LinearLayout>(R.id.buttons_linear_layout))
            // fragmentChat must exist before the chat panel opens, because its scroll position is
            // moved right away.
            fragmentChat!!.moveScroll()
        }
        findViewById<ImageView>(R.id.img_full_screen_exit).setOnClickListener {
            // Toggles the master layout between VISIBLE and GONE. Any other visibility state is
            // treated as hidden and becomes VISIBLE.
            masterRelativeLayout!!.visibility =
                    if (masterRelativeLayout!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        findViewById<LinearLayout>(R.id.hangUpBtn).setOnClickListener {
            openDialogFinishCall()
        }

        findViewById<LinearLayout>(R.id.btnScreenShot).setOnClickListener {
            Log.i("ScreenShotEvent", "btnScreenShot.setOnClickListener")
            emitScreenShot()
        }

        findViewById<ImageView>(R.id.img_ar_glasses_open).setOnClickListener {
            findViewById<ImageView>(R.id.img_ar_glasses_open).visibility = View.GONE
            findViewById<ImageView>(R.id.img_ar_glasses_phone).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.img_ar_glasses_phone).setOnClickListener {
            findViewById<ImageView>(R.id.img_ar_glasses_phone).visibility = View.GONE
            findViewById<ImageView>(R.id.img_ar_glasses_open).visibility = View.VISIBLE
        }


        findViewById<VideoView>(R.id.remote_participant_video_texture_view4).setOnLongClickListener {

            if (master != null) {
                if (master!!.get_id() == currentParallaxUser!!.get_id() && playVideo) {
                    for ((key, value) in videoViewMap) {
                        // The participant shown in this view is found by matching view ids against
                        // videoViewMap. Only the current master, and only while playVideo is true,
                        // can hand the role to that participant. Returning true consumes the long
                        // click either way.
                        if (value.id == findViewById<VideoView>(R.id.remote_participant_video_texture_view4).id) {
                            if (master!!.get_id() != key.identity) {
                                changeMaster(getUserById(key.identity))
                            }
                        }
                    }
                }
            }

            true
        }

        findViewById<VideoView>(R.id.remote_participant_video_texture_view3).setOnLongClickListener {

            if (master != null) {
                if (master!!.get_id() == currentParallaxUser!!.get_id() && playVideo) {
                    for ((key, value) in videoViewMap) {
                        if (value.id == findViewById<VideoView>(R.id.remote_participant_video_texture_view3).id) {
                            if (master!!.get_id() != key.identity) {
                                changeMaster(getUserById(key.identity))
                            }
                        }
                    }
                }
            }

            true
        }

        findViewById<VideoView>(R.id.remote_participant_video_texture_view2).setOnLongClickListener {

            if (master != null) {
                if (master!!.get_id() == currentParallaxUser!!.get_id() && playVideo) {
                    for ((key, value) in videoViewMap) {
                        if (value.id == findViewById<VideoView>(R.id.remote_participant_video_texture_view2).id) {
                            if (master!!.get_id() != key.identity) {
                                changeMaster(getUserById(key.identity))
                            }
                        }
                    }
                }
            }

            true
        }

        findViewById<VideoView>(R.id.remote_participant_video_texture_view1).setOnLongClickListener {

            if (master != null) {
                if (master!!.get_id() == currentParallaxUser!!.get_id() && playVideo) {
                    for ((key, value) in videoViewMap) {
                        if (value.id == findViewById<VideoView>(R.id.remote_participant_video_texture_view1).id) {
                            if (master!!.get_id() != key.identity) {
                                changeMaster(getUserById(key.identity))
                            }
                        }
                    }
                }
            }

            true
        }

        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is 0-based and zoom is 1-based, so progress 0 sends "1" and progress 4
                // sends "5". The change is sent only when the value really differs, and fromUser
                // is not checked, so setting the progress from code also sends it.
                if (actualZoom != progress + 1) {
                    actualZoom = progress + 1
                    SocketCalling.instance.emitMessage(
                            SignalingEvent.CALL_SIGNILLING_IO_ZOOM.value,
                            SignalingMessage(
                                    MyApplication.user,
                                    null,
                                    actualZoom.toString()
                            )
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // Aspect-fit keeps the whole local frame visible, with letterboxing instead of cropping.
        findViewById<VideoView>(R.id.local_participant_video_texture_view).setVideoScaleType(VideoScaleType.ASPECT_FIT)

    }
}
