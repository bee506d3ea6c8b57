package com.gallerio.android.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.custom.twilio.MySurfaceView
import com.epson.moverio.hardware.camera.CameraDevice
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.fragments.FileInCallFragment
import com.gallerio.android.models.DrawMessage
import com.gallerio.android.models.File
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.SignalingMessageFile
import com.gallerio.android.models.User
import com.gallerio.android.models.WebRtcFile
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling
import com.twilio.video.Camera2Capturer
import com.twilio.video.CameraCapturer
import com.twilio.video.CameraCapturer.CameraSource
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.Participant
import com.twilio.video.VideoView
import java.util.ArrayList
import java.util.HashMap

class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback, SocketCalling.AnnotationsInterface,
    ActivityCompat.OnRequestPermissionsResultCallback {

    var playVideo = false
    var localVideoTrack: LocalVideoTrack? = null
    var localParticipant: LocalParticipant? = null
    var currentParallaxUser: User? = null
    private val videoViewMap = HashMap<Participant, View>()

    private var fileFragment: FileInCallFragment? = null
    private var fileShared: File? = null

    private var master: User? = null

    private var cameraCapturerCompat: CameraCapturer? = null
    private var cameraCapturerCompatBack: Camera2Capturer? = null
    private var frontCameraPair: Pair<CameraSource, String>? = null
    private var backCameraPair: Pair<CameraSource, String>? = null

    private var mCameraDevice: CameraDevice? = null
    private var useCameraPhone = false

    private var userScreenShot: User? = null

    private var listDrawMessages = ArrayList<String>()
    /**
     * Construction needs a device with a Bluetooth adapter, since getDefaultAdapter returns null
     * without one.
     */
    private val mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    private fun getCameraSource(cameraId: String): CameraSource {
        // Any id other than the front camera's maps to the back source, so both pairs must be set
        // before this is called.
        return if (frontCameraPair!!.second == cameraId) frontCameraPair!!.first else backCameraPair!!.first
    }

    private fun usingCamera1(): Boolean {
        return cameraCapturerCompat != null
    }

    var lastDrawer: String = ""

    /**
     * Any state other than 1 switches to the phone camera and rebuilds the local track in place;
     * state 1 restores the switch button's hidden state and reconnects instead.
     */
    override fun onChangeUSBReceiver(state: Int) {
        if (state != 1) {
            useCameraPhone = true
            findViewById<ImageView>(R.id.changeCameraBtn).visibility = View.VISIBLE
            try {
                // The local participant is re-mapped so its video lands in the surface view
                // matching the connected device; a null participant is caught and only logged.
                videoViewMap.remove(localParticipant!!)
                if (isConnectedMoverioBt35) {
                    videoViewMap[localParticipant!!] =
                        findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2)!!
                } else {
                    videoViewMap[localParticipant!!] =
                        findViewById<VideoView>(R.id.local_participant_video_texture_view)!!
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Unpublish before release so peers never hold a released track, and clear the field
            // so a fresh track is created next.
            if (localVideoTrack != null) {
                if (localParticipant != null) {
                    localParticipant!!.unpublishTrack(localVideoTrack!!)
                }
                localVideoTrack!!.release()
                localVideoTrack = null
            }
            createAudioAndVideoTracks()
            try {
                localParticipant!!.publishTrack(localVideoTrack!!)
            } catch (e: Exception) {
                // Publishing errors are ignored
            }
            // Layouts are reordered 500 ms later, after the new track has had time to attach to
            // its view.
            Handler().postDelayed({ orderLayouts() }, 500L)
        } else {
            useCameraPhone = false
            findViewById<ImageView>(R.id.changeCameraBtn).visibility = View.GONE
            try {
                videoViewMap.remove(localParticipant!!)
                if (isConnectedMoverioBt35) {
                    videoViewMap[localParticipant!!] =
                        findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2)!!
                } else {
                    videoViewMap[localParticipant!!] =
                        findViewById<VideoView>(R.id.local_participant_video_texture_view)!!
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            reconnectTwilio()
            Handler().postDelayed({ orderLayouts() }, 500L)
        }
    }

    fun isBluetoothHeadsetConnected(): Boolean {
        return mBluetoothAdapter.isEnabled &&
                mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
    }

    override fun onRemoveLastDrawMessage() {
        // The stroke list is only changed on the UI thread, where drawMessage reads it.
        runOnUiThread {
            try {
                // On an empty list removeAt throws; the exception is caught so the redraw still
                // runs.
                listDrawMessages.removeAt(listDrawMessages.size - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            drawMessage()
        }
    }

    override fun onDrawMessage(message: SignalingMessage<DrawMessage>) {
        runOnUiThread {
            // Records who sent the latest stroke; it stays empty until the first draw message.
            lastDrawer = message.sender._id!!
            listDrawMessages.add(message.message!!.draw!!)
            drawMessage()
        }
    }

    override fun onRemoveAllDrawMessage() {
        runOnUiThread {
            // Replaces the list rather than clearing it, dropping all strokes at once.
            listDrawMessages = ArrayList()
            drawMessage()
        }
    }

    fun switchCamera() {
        // The Camera1 capturer toggles by itself; Camera2 needs an explicit target id, the
        // opposite of the current source.
        if (usingCamera1()!!) {
            cameraCapturerCompat!!.switchCamera()
        } else {
            if ( cameraSource === CameraSource.FRONT_CAMERA) {
                cameraCapturerCompatBack!!.switchCamera( backCameraPair!!.second )
            } else {
                cameraCapturerCompatBack!!.switchCamera( frontCameraPair!!.second )
            }

        }
    }

    override fun onScreenShotCapture(message: SignalingMessageFile<File>) {
        Log.i("ScreenShotEvent", "onScreenShotCapture")
        fileShared = message.file
        runOnUiThread {
            fileFragment!!.file = message.file
            fileFragment!!.changeFile()
            findViewById<FrameLayout>(R.id.fragment_file).visibility = View.VISIBLE
        }
    }

    override fun onShareFile(message: SignalingMessage<WebRtcFile>) {
        // Only LOAD, DELETE and DOCUMENT_PAGE are handled; other events are ignored.
        if (message.message!!.event == "LOAD") {
            fileFragment!!.file = message.message!!.file
            findViewById<ImageView>(R.id.maximizeFile).setImageResource(
                when (message.message!!.file.fileType) {
                    FileType.IMAGE -> R.drawable.ic_image
                    FileType.VIDEO -> R.drawable.ic_video_off
                    FileType.MODEL -> R.drawable.ic_model
                    else -> R.drawable.ic_file
                }
            )
            runOnUiThread {
                fileFragment!!.changeFile()
                findViewById<FrameLayout>(R.id.fragment_file).visibility = View.VISIBLE
            }
        } else if (message.message!!.event == "DELETE") {
            runOnUiThread {
                findViewById<FrameLayout>(R.id.fragment_file).visibility = View.GONE
                findViewById<ImageView>(R.id.maximizeFile).visibility = View.GONE
            }
        } else if (message.message!!.event == "DOCUMENT_PAGE") {
            // Page changes apply only when the shown file is a document; Gson gives untyped JSON
            // numbers as Double, hence the cast.
            if (fileFragment!!.file!!.fileType === FileType.DOCUMENT) {
                runOnUiThread {
                    fileFragment!!.changePage(message.message!!.data as Double)
                    findViewById<FrameLayout>(R.id.fragment_file).visibility = View.VISIBLE
                }
            }
        }
    }

    private fun isLollipopApiSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP


    override fun onScreenShot(message: String) {
        Log.i("ScreenShotEvent", "onScreenShot")
        // The anonymous TypeToken keeps the generic arguments so sender and file deserialize as
        // their model types.
        val msg: SignalingMessage<WebRtcFile> =
            Gson().fromJson(message, object : TypeToken<SignalingMessage<WebRtcFile>>() {}.type)
        userScreenShot = msg.sender

        runOnUiThread {
            // Only the master captures; if master or the current user is unset, the exception path
            // captures as well.
            try {
                if (master!!._id == currentParallaxUser!!._id) {
                    captureScreenShot()
                }
            } catch (e: Exception) {
                captureScreenShot()
            }
        }

    }

    /**
     * Resume sends (false, true) and pause sends (true, false).
     */
    class PauseVideo   (var isPause: Boolean = true,
                        var isTrazo: Boolean = false)

    private fun toggleCapturingVideo(message: SignalingMessage<String>) {
        /**
         * Resuming restarts the Moverio preview, otherwise reconnects; the resume message names
         * the current user twice, while the pause message names the requester.
         */
        if ( playVideo ) {
            if (isConnectedMoverioBt35 ) {
                mCameraDevice!!.startPreview()
            } else {
                reconnectTwilio()
            }
            SocketCalling.instance.emitMessage(
                SignalingEvent.CALL_SIGNALLING_IO_PLAY_VIDEO.value, SignalingMessage<PauseVideo>(
                    currentParallaxUser!!,
                    currentParallaxUser!!,
                    PauseVideo(false, true)
                )
            )
        } else {
            cameraCapturerCompat!!.stopCapture()
            try {
                // Pause Preview Moverio camera
                if (isConnectedMoverioBt35) {
                    mCameraDevice!!.stopPreview()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            SocketCalling.instance.emitMessage(
                SignalingEvent.CALL_SIGNALLING_IO_PAUSE_VIDEO.value, SignalingMessage<PauseVideo>(
                    currentParallaxUser!!,
                    message.sender,
                    PauseVideo(true, false)
                )
            )
        }

        /**
         * The change-master control shows only to the master while video is playing.
         */
        findViewById<TextView>(R.id.imgChangeMaster).visibility = if ( master!!._id == MyApplication.user._id && playVideo ){ View.VISIBLE} else {View.GONE}
        findViewById<ImageView>(R.id.imgStopVideoBtn).setImageResource( if (playVideo) R.drawable.ic_video else R.drawable.ic_video_off )

        /**
         * Annotations are discarded on both pause and resume.
         */
        listDrawMessages = ArrayList()
        drawMessage()

    }


}
