package com.gallerio.android.activities

import android.bluetooth.BluetoothAdapter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.AudioManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.app.ActivityCompat
import com.custom.font.RobotoMedium
import com.epson.moverio.hardware.camera.CameraDevice
import com.epson.moverio.hardware.camera.CameraManager
import com.epson.moverio.hardware.camera.CaptureStateCallback
import com.epson.moverio.util.PermissionHelper
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.fragments.ChatVideoFragment
import com.gallerio.android.fragments.FileInCallFragment
import com.gallerio.android.models.AnnotationMessage
import com.gallerio.android.models.Call
import com.gallerio.android.models.File
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.User
import com.gallerio.android.services.socket.SocketCalling
import com.gallerio.android.services.web.CallService
import com.twilio.video.AspectRatio
import com.twilio.video.AudioCodec
import com.twilio.video.Camera2Capturer
import com.twilio.video.CameraCapturer
import com.twilio.video.CameraParameterUpdater
import com.twilio.video.EncodingParameters
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.Participant
import com.twilio.video.Room
import com.twilio.video.VideoCapturer
import com.twilio.video.VideoCodec
import com.twilio.video.VideoConstraints
import com.twilio.video.VideoDimensions
import java.util.Stack
import tvi.webrtc.SurfaceViewRenderer

class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback, SocketCalling.AnnotationsInterface, ActivityCompat.OnRequestPermissionsResultCallback {

    private var mCameraManager: CameraManager? = null
    private var mCameraDevice: CameraDevice? = null
    private var mPermissionHelper: PermissionHelper? = null

    private var mCaptureStateCallback: CaptureStateCallback? = null

    private var savedInstanceState: Bundle? = null

    /*
     * The Video Client allows encoding video for transmission.
     */
    var localVideoTrack: LocalVideoTrack? = null

    private val photographer = object : CameraCapturer.PictureListener {
        override fun onShutter() {}

        override fun onPictureTaken(bytes: ByteArray) {
            // decodeByteArray returns null for bytes it cannot decode, and such pictures are
            // dropped without an upload.
            val bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmapImage != null) {
                uploadBase64(bitmapImage)
            }
        }
    }

    /**
     * The capturer may pick any 16:9 format from CIF up to 720p at 5 to 24 fps.
     */
    private val videoConstraints = VideoConstraints.Builder()
            .aspectRatio(AspectRatio.ASPECT_RATIO_16_9)
            .minVideoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS)
            .maxVideoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS)
            .minFps(5)
            .maxFps(24)
            .build()

    private var widthProperty: Int = 1280
    private var heightProperty: Int = 720
    private var fpsProperty: Int = 30
    private var playVideo: Boolean = true
    private var audioCodec: AudioCodec? = null
    private var videoCodec: VideoCodec? = null
    var isConnectedGlasses = false

    private var localAudioTrack: LocalAudioTrack? = null
    var actualZoom: Int = 1
    /**
     * Camera.Parameters.setZoom takes an index into the camera's zoom-ratio list, valid from 0 to
     * getMaxZoom(). It is not a multiplier, so 0, 7 and 15 are list positions.
     */
    private val zoom1: (Camera.Parameters) -> Unit = {
        it.setZoom(0)
    }

    private val zoom2: (Camera.Parameters) -> Unit = {
        it.setZoom(7)
    }

    private val zoom3: (Camera.Parameters) -> Unit = {
        it.setZoom(15)
    }
    var accessToken: String? = null
    var useCameraPhone: Boolean = false

    /*
       * Android shared preferences used for settings
       */
    private var preferences: SharedPreferences? = null
    private var videoViewForPause: SurfaceViewRenderer? = null

    private var listDrawMessages = ArrayList<String>()
    /**
     * This annotation frame and the two device sizes below start at the same 1280 x 720
     * dimensions.
     */
    private var viewBox = "0 0 1280 720"
    private var pointers = ArrayList<SignalingMessage<AnnotationMessage>>()
    private var indicatorColors = ArrayList<Int>()
    private var deviceWidthForAnnotations = 1280
    private var deviceHeightForAnnotations = 720
    private var compensationPointer = 13.5f
    private var lastDrawer = ""

    private var orientation = "land"
    private val displayMetrics = DisplayMetrics()
    val usersWithoutCamera = HashMap<String, Boolean>()
    private val mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    private var auxInitializeVideoTextureViews = 0
    private var counterSecondsLastMessage = 0
    private var loading = false
    private var fileFragment: FileInCallFragment? = null
    private var fileShared: File? = null
    private var fragmentChat: ChatVideoFragment? = null
    private var masterRelativeLayout: RelativeLayout? = null
    private var screenCamera: java.io.File? = null
    private var screenCameraStatus: Int? = null
    private var userScreenShot: User? = null

    private val camera2Listener = object : Camera2Capturer.Listener {
        override fun onFirstFrameAvailable() {}

        override fun onCameraSwitched(newCameraId: String) {}

        override fun onError(camera2CapturerException: Camera2Capturer.Exception) {}
    }

    override fun onZoom(zoom: String?) {
        // The view lookups below run on the main thread whichever thread delivers this callback.
        runOnUiThread {
            try {
                if (master!!._id == MyApplication.user._id) {
                    // Only the master's device changes its own capturer zoom. Every other device
                    // just updates the label and seek bar. "1" and "2" pick fixed levels, and
                    // anything else, null included, picks the highest.
                    cameraCapturerCompat!!.updateCameraParameters(CameraParameterUpdater(when (zoom) {
                        "2" -> zoom2
                        "1" -> zoom1
                        else -> zoom3
                    }))
                }

                if(isConnectedMoverioBt35()){
                    val gson = Gson()
                    // This throws if mCameraDevice is still null. The catch below absorbs it and
                    // also skips the label update.
                    Log.i("ZOOM", gson.toJson(mCameraDevice!!.property.captureSize))
                }

                // A null or non-numeric zoom throws here and lands in the catch below. The
                // capturer update above has already run, but the label and seek bar stay as they
                // were.
                actualZoom = zoom!!.toInt()
                findViewById<RobotoMedium>(R.id.txtZoom).text = "${actualZoom}x"
                // The seek bar is zero-based and the zoom is one-based, so "1x" is progress 0 and
                // "3x" is progress 2.
                findViewById<AppCompatSeekBar>(R.id.seekBar).progress = actualZoom - 1
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getEncodingParameters(): EncodingParameters {
        // Both bitrate caps are fixed here and are not read from preferences.
        val maxAudioBitrate = Integer.parseInt("64")
        val maxVideoBitrate = Integer.parseInt("800")
        return EncodingParameters(maxAudioBitrate, maxVideoBitrate)
    }

    /*
     * Get the preferred camera capturer source
     */
    private fun getAvailableCameraSource(): CameraCapturer.CameraSource {
        // The back camera is preferred. The front camera is returned without checking whether it
        // is available.
        return if (CameraCapturer.isSourceAvailable(CameraCapturer.CameraSource.BACK_CAMERA)) {
            CameraCapturer.CameraSource.BACK_CAMERA
        } else {
            CameraCapturer.CameraSource.FRONT_CAMERA
        }
    }

    private var cameraCapturerCompat: CameraCapturer? = null
    private var frontCameraPair: Pair<CameraCapturer.CameraSource, String?>? = null

    private var cameraCapturerCompatBack: Camera2Capturer? = null
    private var backCameraPair: Pair<CameraCapturer.CameraSource, String?>? = null

    fun getCameraSource(): CameraCapturer.CameraSource {
        // usingCamera1() decides which capturer is used. That capturer must already exist, or the
        // !! throws.
        return if (usingCamera1()) cameraCapturerCompat!!.cameraSource else {
            val cameraId = cameraCapturerCompatBack!!.cameraId
            getCameraSource(cameraId)
        }
    }

    fun getVideoCapturer(): VideoCapturer {
        return if (usingCamera1()) cameraCapturerCompat!! else cameraCapturerCompatBack!!
    }

    //region SpeakerPhone
    /**
     * The audio routing to use when connected to a Room.
     */
    private val isSpeakerPhoneEnabled = true
    private var previousAudioMode: Int = 0
    private var previousMicrophoneMute: Boolean = false
    //endregion

    private val availableVideoTextureViews = Stack<View>()
    val videoViewMap = HashMap<Participant, View>()
    private var remoteParticipantIdentity: String? = null
    /*
       * A Room represents communication between a local participant and one or more participants.
       */
    private var room: Room? = null

    var localParticipant: LocalParticipant? = null

    private var audioManager : AudioManager? = null

    var currentParallaxUser : User? = null
    var master: User? = null
    var call: Call? = null
    private var lastEnterUser : User? = null
    private var callService : CallService? = null
    var callId: String? = null
    var annotationsOn = false
    var heightFromMaximizeLayout = 0
    var widthFromMaximizeLayout = 0
    private var openCamera: Boolean = false
    private var disconnectedFromOnDestroy: Boolean = false

    /*
     * Takes a free view from the pool for a remote participant's video.
     */
    private fun getAvailableVideoTextureView(): View {
        // Each remote participant takes one view from this pool. Once it is empty, no further
        // participant can be shown.
        if (availableVideoTextureViews.size != 0) {
            return availableVideoTextureViews.pop()
        }
        // MAX_PARTICIPANTS only fills in this message. The real limit is how many views were
        // pushed into the pool.
        throw RuntimeException(String.format("This example app doesn't support more than %d RemoteParticipants", MAX_PARTICIPANTS))
    }

    override fun onChangeSoundOutputMode(state: Int) {
        Log.i("onChangeSoundOutputModeTw", state.toString())

        when (state) {
            0 -> {
                // A connected Bluetooth headset overrides modes 0 and 1 and always routes to 2.
                if(isBluetoothHeadsetConnected())
                    configureAudio(2)
                else
                    configureAudio(state)

            }
            1 -> {
                if(isBluetoothHeadsetConnected())
                    configureAudio(2)
                else
                    configureAudio(state)
            }
            else ->{
                Log.i("configureAudio", "onChangeSoundOutputModeTw default")
            }

        }
    }

    override fun onChangeSoundOutputModeBt(state: Int) {
        Log.i("onChangeSoundOutputModeBt", state.toString())
        when (state) {
            2 -> {
                configureAudio(2)
            } else ->{
            configureAudio(0)
        }
        }
    }

    companion object {
        private const val TAG = "TwilioActivity"
        private const val CAMERA_MIC_PERMISSION_REQUEST_CODE = 5

        private const val LOCAL_AUDIO_TRACK_NAME = "mic"
        private const val LOCAL_VIDEO_TRACK_NAME = "camera"
        /*
         * Max number of remote participants that are supported by this example.
         */
        private const val MAX_PARTICIPANTS = 4
    }
}
