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
import com.custom.view.MyToast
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
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.custom.twilio.MySurfaceView
import com.google.gson.reflect.TypeToken
import com.gallerio.android.models.DrawMessage
import com.gallerio.android.models.SignalingMessageFile
import com.gallerio.android.models.WebRtcFile
import com.gallerio.android.models.enums.FileType
import com.gallerio.android.models.enums.SignalingEvent
import com.twilio.video.CameraCapturer.CameraSource
import com.twilio.video.VideoView
import java.util.ArrayList
import java.util.HashMap
import android.widget.LinearLayout
import com.custom.view.CirclePointer
import com.gallerio.android.models.WebRtcPointer
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import androidx.preference.PreferenceManager
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGImageView
import com.google.gson.JsonObject
import com.gallerio.android.dialogs.DialogProgress
import com.gallerio.android.models.WebRtcFileScreen
import com.gallerio.android.models.WebRtcFiles
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.twilio.video.VideoScaleType
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import retrofit2.Callback
import retrofit2.Response
import tvi.webrtc.voiceengine.WebRtcAudioManager
import tvi.webrtc.voiceengine.WebRtcAudioUtils
import android.content.Intent
import android.widget.SeekBar
import com.custom.font.RobotoBold
import com.gallerio.android.dialogs.DialogAddMembersVideoCall
import android.content.Context
import android.content.res.Configuration
import android.hardware.usb.UsbManager
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import com.custom.font.Roboto
import de.hdodenhof.circleimageview.CircleImageView
import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.view.Display
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.gallerio.android.models.Participants
import com.twilio.video.OpusCodec
import com.twilio.video.Vp8Codec
import java.text.SimpleDateFormat
import java.util.Date
import com.custom.twilio.ViewCapturer
import com.epson.moverio.hardware.camera.CameraProperty
import com.twilio.video.ConnectOptions
import com.twilio.video.RemoteParticipant
import com.twilio.video.Video
import retrofit2.Call as RetrofitCall
import com.twilio.video.TwilioException
import com.twilio.video.VideoTrack
import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication

/** Java-style read of User._id, as the call screen's layout code spells it. */
internal fun User.get_id(): String? = _id

/**
 * Implements BaseActivity.WifiCallback for network changes, SocketCalling.AnnotationsInterface for
 * the signaling events and the permission-result callback. The overrides that touch views wrap
 * that work in runOnUiThread, while onPointerMoved and onAnnotationEnded update their pointer
 * lists on the caller's thread before posting only the view update.
 */
class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback, SocketCalling.AnnotationsInterface, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Glasses camera objects from the Moverio SDK: set in openCameraBt35 and closed in hangUp and
     * onDestroy. mCameraDevice stays null until the glasses camera is first opened, and the
     * glasses branches of zoom, pause and screenshot dereference it.
     */
    private var mCameraManager: CameraManager? = null
    private var mCameraDevice: CameraDevice? = null
    /**
     * Created with the glasses camera and given every permission result in
     * onRequestPermissionsResult, so the Moverio helper sees them too.
     */
    private var mPermissionHelper: PermissionHelper? = null

    private var mCaptureStateCallback: CaptureStateCallback? = null

    /**
     * Copy of onCreate's bundle, stored before initFragments reads it; fragments are built only
     * when it is null, so a recreated activity does not add a second set.
     */
    private var savedInstanceState: Bundle? = null

    /*
     * The Video Client allows encoding video for transmission.
     */
    var localVideoTrack: LocalVideoTrack? = null

    /**
     * Receives the JPEG taken through the phone CameraCapturer in captureScreenShot. Bytes that
     * BitmapFactory cannot decode give null and are dropped, so no upload happens for them.
     */
    private val photographer = object : CameraCapturer.PictureListener {
        override fun onShutter() {}

        override fun onPictureTaken(bytes: ByteArray) {
            val bitmapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmapImage != null) {
                uploadBase64(bitmapImage)
            }
        }
    }

    /**
     * Limits for the phone camera track made in createLocalVideo: 16:9 aspect, between CIF and
     * 720p, and 5 to 24 frames per second. The glasses path does not use them.
     */
    private val videoConstraints = VideoConstraints.Builder()
            .aspectRatio(AspectRatio.ASPECT_RATIO_16_9)
            .minVideoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS)
            .maxVideoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS)
            .minFps(5)
            .maxFps(24)
            .build()

    /**
     * Replaced by the display size in pixels in onCreate, and again in maximizeLayout and
     * maximizeLayoutGlasses; whichever pair is current when the glasses camera opens becomes its
     * capture size.
     */
    private var widthProperty: Int = 1280
    private var heightProperty: Int = 720
    private var fpsProperty: Int = 30
    /**
     * Whether the master's video is playing for the call. onToggleVideo sets it from signaling,
     * the stop-video button flips it locally, and a participant joining or leaving while paused
     * forces it back to true. Long-press handover and the master-change button require it to be
     * true.
     */
    private var playVideo: Boolean = true
    /**
     * Assigned on every onResume; connectToRoom dereferences both with !!, so a room connect
     * before the first onResume would throw.
     */
    private var audioCodec: AudioCodec? = null
    private var videoCodec: VideoCodec? = null
    /**
     * Library file sharing from the files button is allowed only while this is true; otherwise a
     * toast is shown.
     */
    var isConnectedGlasses = false

    private var localAudioTrack: LocalAudioTrack? = null
    /**
     * Zoom step shown as "Nx". The seek bar displays it as progress actualZoom - 1 and compares
     * against it so that a zoom just received is not sent again.
     */
    var actualZoom: Int = 1
    /**
     * Camera1 parameter updates chosen in onZoom: "1" maps to zoom index 0, "2" to 7, and any
     * other value, including "3" and null, to 15.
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
    /**
     * Must be set before connectToRoom, which passes it to ConnectOptions.Builder with !!.
     */
    var accessToken: String? = null
    /**
     * Becomes true when the USB receiver reports any state other than 1; isConnectedMoverioBt35
     * then returns false even with the glasses plugged in, so the phone camera drives the local
     * video.
     */
    var useCameraPhone: Boolean = false

    /*
       * Android shared preferences used for settings
       */
    private var preferences: SharedPreferences? = null
    /**
     * Renderer of the master's video. maximizeLayout and maximizeLayoutGlasses set it, and
     * onToggleVideo pauses or resumes it; until the master's view has been maximized it is null
     * and the toggle skips it.
     */
    private var videoViewForPause: SurfaceViewRenderer? = null

    /**
     * SVG fragments from onDrawMessage in arrival order. drawMessage joins them into one document,
     * so list order is drawing order and removing the last entry undoes the newest stroke.
     */
    private var listDrawMessages = ArrayList<String>()
    /**
     * Coordinate box of the drawing document; drawMessage sets it back to the same fixed 1280x720
     * box on every redraw.
     */
    private var viewBox = "0 0 1280 720"
    /**
     * Latest pointer message per sender id: onPointerMoved replaces or appends, onAnnotationEnded
     * removes the sender's entry.
     */
    private var pointers = ArrayList<SignalingMessage<AnnotationMessage>>()
    /**
     * Five colour resource ids added in onCreate. A participant's colour is the entry at their
     * index in call.group.users; a lookup past index 4 throws, and each caller catches it.
     */
    private var indicatorColors = ArrayList<Int>()
    /**
     * Target space for pointer coordinates in onPointerMoved: a sender's point is mapped to this
     * width and height.
     */
    private var deviceWidthForAnnotations = 1280
    private var deviceHeightForAnnotations = 720
    /**
     * Subtracted from both coordinates of the sender's stored pointer in onAnnotationEnded.
     */
    private var compensationPointer = 13.5f
    /**
     * Sender id of the most recent drawing fragment.
     */
    private var lastDrawer = ""

    /**
     * Master's orientation, "land" or "port", as received in onOrientationMaster. For the master's
     * own view, "port" makes the maximize height width * 16 / 9.
     */
    private var orientation = "land"
    private val displayMetrics = DisplayMetrics()
    /**
     * Participant identity to whether their video track was disabled when
     * addRemoteParticipantVideo attached it.
     */
    val usersWithoutCamera = HashMap<String, Boolean>()
    private val mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    private var auxInitializeVideoTextureViews = 0
    private var counterSecondsLastMessage = 0
    /**
     * True only while onCreate's setup block runs; the wifi handlers and onResume do nothing while
     * it is set. onCreate runs on the UI thread, so runOnUiThread runs that block at once and
     * loading is false again before onCreate returns.
     */
    private var loading = false
    /**
     * Built in initFragments; the share and screenshot handlers use it with !!, so it must exist
     * before such a message arrives.
     */
    private var fileFragment: FileInCallFragment? = null
    /**
     * Last file opened or produced by a screenshot; the open button on the screenshot preview
     * broadcasts it with a LOAD event.
     */
    private var fileShared: File? = null
    private var fragmentChat: ChatVideoFragment? = null
    /**
     * Container of the maximized master video, set by both maximize methods and toggled by the
     * full-screen-exit button.
     */
    private var masterRelativeLayout: RelativeLayout? = null
    /**
     * Target file and status code of the latest glasses picture; onPictureCompleted uploads the
     * file only when the status is 0.
     */
    private var screenCamera: java.io.File? = null
    private var screenCameraStatus: Int? = null
    /**
     * Sender of the last screenshot request. The picture is uploaded into the folder named by this
     * user's id, and the SIDENAV_SCREEN message is sent with this user as sender.
     */
    private var userScreenShot: User? = null

    /**
     * Listener for a Camera2Capturer; every event is ignored.
     */
    private val camera2Listener = object : Camera2Capturer.Listener {
        override fun onFirstFrameAvailable() {}

        override fun onCameraSwitched(newCameraId: String) {}

        override fun onError(camera2CapturerException: Camera2Capturer.Exception) {}
    }

    /**
     * Applies a zoom step received over signaling. Only the master's device changes its camera,
     * through the Camera1 capturer, while every device updates the label and seek bar. Example:
     * "3" selects zoom3 (index 15), sets actualZoom to 3, shows "3x" and moves the seek bar to
     * progress 2. A null or non-numeric value throws at toInt and is caught, leaving the label
     * unchanged although the master's camera may already have changed.
     */
    override fun onZoom(zoom: String?) {
        runOnUiThread {
            try {
                if (master!!._id == MyApplication.user._id) {
                    cameraCapturerCompat!!.updateCameraParameters(CameraParameterUpdater(when (zoom) {
                        "2" -> zoom2
                        "1" -> zoom1
                        else -> zoom3
                    }))
                }

                // Logs the glasses capture size; calling isConnectedMoverioBt35 here also
                // refreshes the glasses icons and the camera-switch button.
                if(isConnectedMoverioBt35()){
                    val gson = Gson()
                    Log.i("ZOOM", gson.toJson(mCameraDevice!!.property.captureSize))
                }

                actualZoom = zoom!!.toInt()
                findViewById<RobotoMedium>(R.id.txtZoom).text = "${actualZoom}x"
                // Setting progress fires onProgressChanged, which finds progress + 1 equal to
                // actualZoom and sends nothing, so a received zoom is not echoed back to the call.
                findViewById<AppCompatSeekBar>(R.id.seekBar).progress = actualZoom - 1
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fixed caps passed to every room connect: 64 for audio and 800 for video, in the units
     * EncodingParameters takes.
     */
    private fun getEncodingParameters(): EncodingParameters {
        val maxAudioBitrate = Integer.parseInt("64")
        val maxVideoBitrate = Integer.parseInt("800")
        return EncodingParameters(maxAudioBitrate, maxVideoBitrate)
    }

    /*
     * Get the preferred camera capturer source
     */
    private fun getAvailableCameraSource(): CameraCapturer.CameraSource {
        // Prefers the back camera and falls back to the front one when no back camera exists.
        return if (CameraCapturer.isSourceAvailable(CameraCapturer.CameraSource.BACK_CAMERA)) {
            CameraCapturer.CameraSource.BACK_CAMERA
        } else {
            CameraCapturer.CameraSource.FRONT_CAMERA
        }
    }

    /**
     * Phone Camera1 capturer. createAudioAndVideoTracks replaces it on every call, and whether it
     * is null is what usingCamera1 tests to choose between the Camera1 and Camera2 paths.
     */
    private var cameraCapturerCompat: CameraCapturer? = null
    /**
     * Source and camera id pairs read only on the Camera2 path, to map a camera id back to front
     * or back and to pick the id to switch to.
     */
    private var frontCameraPair: Pair<CameraCapturer.CameraSource, String?>? = null

    private var cameraCapturerCompatBack: Camera2Capturer? = null
    private var backCameraPair: Pair<CameraCapturer.CameraSource, String?>? = null

    /**
     * Camera1 reports its source directly; Camera2 only knows its camera id, which
     * getCameraSource(String) maps back through the stored pairs.
     */
    fun getCameraSource(): CameraCapturer.CameraSource {
        return if (usingCamera1()) cameraCapturerCompat!!.cameraSource else {
            val cameraId = cameraCapturerCompatBack!!.cameraId
            getCameraSource(cameraId)
        }
    }

    /**
     * Returns whichever capturer is active by the same Camera1 test; the Camera2 branch needs
     * cameraCapturerCompatBack set or the !! throws.
     */
    fun getVideoCapturer(): VideoCapturer {
        return if (usingCamera1()) cameraCapturerCompat!! else cameraCapturerCompatBack!!
    }

    //region SpeakerPhone
    /**
     * The audio routing to use when connected to a Room.
     */
    private val isSpeakerPhoneEnabled = true
    /**
     * Audio manager state recorded by configureAudio before it switches to communication mode;
     * each call overwrites the previous values.
     */
    private var previousAudioMode: Int = 0
    private var previousMicrophoneMute: Boolean = false
    //endregion

    private val availableVideoTextureViews = Stack<View>()
    /**
     * Participant to the view showing their video, local participant included. The maximize
     * methods, the long-press handover, the hide-annotations button and the unsubscribe handler
     * all find views here by identity.
     */
    val videoViewMap = HashMap<Participant, View>()
    /**
     * Identity of the most recently added remote participant; removeRemoteParticipant removes
     * video only for this one.
     */
    private var remoteParticipantIdentity: String? = null
    /*
       * A Room represents communication between a local participant and one or more participants.
       */
    private var room: Room? = null

    /**
     * Set in onConnected and cleared in onDisconnected; track publishing in reconnectTwilio and
     * onChangeUSBReceiver needs it.
     */
    var localParticipant: LocalParticipant? = null

    private var audioManager : AudioManager? = null

    /**
     * The signed-in user, copied from MyApplication.user in onCreate and used as sender of most
     * outgoing signaling messages.
     */
    var currentParallaxUser : User? = null
    /**
     * User holding the master role: their video is maximized, their device applies zoom and takes
     * screenshots. Null until a role is known, and many handlers use it with !!.
     */
    var master: User? = null
    /**
     * Call parsed from the intent extras; the order of its group's users sets each participant's
     * colour, and their names label the tiles.
     */
    var call: Call? = null
    private var lastEnterUser : User? = null
    private var callService : CallService? = null
    var callId: String? = null
    /**
     * Cleared by the hide-annotations button; AnnotationsClickListener handles the other
     * direction.
     */
    var annotationsOn = false
    /**
     * Video area size computed by the maximize methods; the hide-annotations button sends it as
     * width and height of the ANNOTATION_ENDED message.
     */
    var heightFromMaximizeLayout = 0
    var widthFromMaximizeLayout = 0
    private var openCamera: Boolean = false
    /**
     * Set just before a deliberate room disconnect so onDisconnected skips rebuilding the video
     * views.
     */
    private var disconnectedFromOnDestroy: Boolean = false

    /*
     * Takes a free view from the pool for a remote participant's video.
     */
    private fun getAvailableVideoTextureView(): View {
        // Pops a free remote view from the pool filled by initializeVideoTextureViews. The pool
        // holds four views, so a fifth participant with video makes this throw.
        if (availableVideoTextureViews.size != 0) {
            return availableVideoTextureViews.pop()
        }
        throw RuntimeException(String.format("This example app doesn't support more than %d RemoteParticipants", MAX_PARTICIPANTS))
    }

    /**
     * Routes audio for a requested mode: 0 and 1 go to configureAudio as given, unless a Bluetooth
     * headset is connected, in which case both become mode 2. Any other value is only logged.
     */
    override fun onChangeSoundOutputMode(state: Int) {
        Log.i("onChangeSoundOutputModeTw", state.toString())

        when (state) {
            0 -> {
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

    /**
     * Bluetooth-side route change: state 2 selects the headset and every other value selects the
     * speaker.
     */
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

    /**
     * Returns front when the id equals the stored front camera id and back otherwise, including
     * for an unknown id.
     */
    private fun getCameraSource(cameraId: String): CameraSource {
        return if (frontCameraPair!!.second == cameraId) frontCameraPair!!.first else backCameraPair!!.first
    }

    /**
     * True once createAudioAndVideoTracks has made a Camera1 capturer.
     */
    private fun usingCamera1(): Boolean {
        return cameraCapturerCompat != null
    }


    /**
     * Handles the glasses' USB state. Any state other than 1 switches to the phone camera: the
     * local entry of videoViewMap is remapped, the old track is unpublished and released, and new
     * tracks are made and published. State 1 switches back to the glasses and rebuilds the video
     * through reconnectTwilio. Both paths call orderLayouts after half a second, which itself
     * waits 3 more seconds.
     */
    override fun onChangeUSBReceiver(state: Int) {
        if (state != 1) {
            useCameraPhone = true
            findViewById<ImageView>(R.id.changeCameraBtn).visibility = View.VISIBLE
            try {
                // useCameraPhone was just set, so isConnectedMoverioBt35 returns false here and
                // the phone VideoView is mapped as the local view.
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
            if (localVideoTrack != null) {
                if (localParticipant != null) {
                    localParticipant!!.unpublishTrack(localVideoTrack!!)
                }
                localVideoTrack!!.release()
                localVideoTrack = null
            }
            // Makes a new Camera1 capturer and, with the glasses now reported absent, a phone
            // camera track; an existing audio track is kept.
            createAudioAndVideoTracks()
            try {
                // Publishing throws while localParticipant is null, before the room has connected;
                // the track then exists only locally until the room connects with it.
                localParticipant!!.publishTrack(localVideoTrack!!)
            } catch (e: Exception) {
                // Publishing errors are ignored
            }
            Handler().postDelayed({ orderLayouts() }, 500L)
        } else {
            // With useCameraPhone false, isConnectedMoverioBt35 returns true when the glasses are
            // plugged in, so the glasses surface is mapped and reconnectTwilio builds the track
            // from it.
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

    /**
     * True only when Bluetooth is on and the headset profile reports a connected device.
     */
    fun isBluetoothHeadsetConnected(): Boolean {
        return mBluetoothAdapter.isEnabled &&
                mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
    }

    /**
     * Undoes the newest stroke. On an empty list removeAt(-1) throws, which is caught, and the
     * unchanged drawing is redrawn.
     */
    override fun onRemoveLastDrawMessage() {
        runOnUiThread {
            try {
                listDrawMessages.removeAt(listDrawMessages.size - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            drawMessage()
        }
    }

    /**
     * Records the sender, appends the stroke's SVG fragment and redraws every stored fragment.
     */
    override fun onDrawMessage(message: SignalingMessage<DrawMessage>) {
        runOnUiThread {
            lastDrawer = message.sender._id!!
            listDrawMessages.add(message.message!!.draw!!)
            drawMessage()
        }
    }

    /**
     * Replaces the list with a new one and redraws, which gives an empty document.
     */
    override fun onRemoveAllDrawMessage() {
        runOnUiThread {
            listDrawMessages = ArrayList()
            drawMessage()
        }
    }

    /**
     * Camera1 toggles between its sources itself; Camera2 is switched to the camera id of the side
     * opposite the current source.
     */
    fun switchCamera() {
        if (usingCamera1()!!) {
            cameraCapturerCompat!!.switchCamera()
        } else {
            if ( getCameraSource() === CameraSource.FRONT_CAMERA) {
                cameraCapturerCompatBack!!.switchCamera( backCameraPair!!.second )
            } else {
                cameraCapturerCompatBack!!.switchCamera( frontCameraPair!!.second )
            }

        }
    }

    /**
     * Shows a screenshot file produced by another device and keeps it as fileShared. The field is
     * set on the caller's thread, the fragment update runs on the UI thread.
     */
    override fun onScreenShotCapture(message: SignalingMessageFile<File>) {
        Log.i("ScreenShotEvent", "onScreenShotCapture")
        fileShared = message.file
        runOnUiThread {
            fileFragment!!.file = message.file
            fileFragment!!.changeFile()
            findViewById<FrameLayout>(R.id.fragment_file).visibility = View.VISIBLE
        }
    }

    /**
     * Applies a shared-file event by its name. LOAD hands the file to the fragment, sets the
     * maximize icon by file type and shows the file; DELETE hides the file area and its maximize
     * button; DOCUMENT_PAGE turns the page only when the file already shown is a document. Any
     * other event name is ignored.
     */
    override fun onShareFile(message: SignalingMessage<WebRtcFile>) {
        if (message.message!!.event == "LOAD") {
            // The file is set before the UI block is posted, so changeFile in that block sees it.
            fileFragment!!.file = message.message!!.file
            runOnUiThread {
                findViewById<ImageView>(R.id.maximizeFile).setImageResource(
                    when (message.message!!.file.fileType) {
                        FileType.IMAGE -> R.drawable.ic_image
                        FileType.VIDEO -> R.drawable.ic_video_off
                        FileType.MODEL -> R.drawable.ic_model
                        else -> R.drawable.ic_file
                    }
                )
                fileFragment!!.changeFile()
                findViewById<FrameLayout>(R.id.fragment_file).visibility = View.VISIBLE
            }
        } else if (message.message!!.event == "DELETE") {
            runOnUiThread {
                findViewById<FrameLayout>(R.id.fragment_file).visibility = View.GONE
                findViewById<ImageView>(R.id.maximizeFile).visibility = View.GONE
            }
        } else if (message.message!!.event == "DOCUMENT_PAGE") {
            if (fileFragment!!.file!!.fileType === FileType.DOCUMENT) {
                runOnUiThread {
                    // The page arrives untyped and is cast to Double; Gson reads a JSON number
                    // into an untyped field as Double, so page 3 arrives as 3.0.
                    fileFragment!!.changePage(message.message!!.data as Double)
                    findViewById<FrameLayout>(R.id.fragment_file).visibility = View.VISIBLE
                }
            }
        }
    }

    private fun isLollipopApiSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP


    /**
     * Handles a screenshot request: records who asked, then only the master's device takes the
     * picture. If master or currentParallaxUser is null the comparison throws and the catch takes
     * the picture anyway.
     */
    override fun onScreenShot(message: String) {
        Log.i("ScreenShotEvent", "onScreenShot")
        val msg: SignalingMessage<WebRtcFile> =
            Gson().fromJson(message, object : TypeToken<SignalingMessage<WebRtcFile>>() {}.type)
        userScreenShot = msg.sender

        runOnUiThread {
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
     * Payload of the play and pause events. The paths here send (true, false) for a master pause,
     * (false, true) for a resume, and (false) from the camera on/off button.
     */
    class PauseVideo   (var isPause: Boolean = true,
                        var isTrazo: Boolean = false)

    /**
     * Runs on the master's device after playVideo has been set. Playing restarts capture, on the
     * glasses by restarting the preview and on the phone by rebuilding the track, then sends
     * PLAY_VIDEO. Pausing stops the phone capturer and the glasses preview and sends PAUSE_VIDEO
     * to whoever asked. Both paths update the master-change and stop-video icons and clear the
     * drawing.
     */
    private fun toggleCapturingVideo(message: SignalingMessage<String>) {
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
            // The phone capturer is stopped in both cases, so it must already exist from
            // createAudioAndVideoTracks.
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
         * The change-master button is visible only to the master while video plays.
         */
        findViewById<TextView>(R.id.imgChangeMaster).visibility = if ( master!!._id == MyApplication.user._id && playVideo ){ View.VISIBLE} else {View.GONE}
        findViewById<ImageView>(R.id.imgStopVideoBtn).setImageResource( if (playVideo) R.drawable.ic_video else R.drawable.ic_video_off )

        /**
         * Any pause or resume also wipes every local drawing.
         */
        listDrawMessages = ArrayList()
        drawMessage()

    }

    /**
     * Hands the master's play or pause to ToggleVideoMasterRunnable on the UI thread.
     */
    override fun onToggleVideoMaster(
        isPlay: Boolean,
        message: SignalingMessage<PauseVideo>
    ) {
        this.runOnUiThread(
            ToggleVideoMasterRunnable(
                this,
                message,
                isPlay
            )
        )
    }


    /**
     * Asks every device to clear all drawings; the message carries no recipient and no payload.
     */
    fun deleteAllDraw() {
        SocketCalling.getInstance().emitMessage(
            SignalingEvent.CALL_SIGNALLING_IO_ON_REVERSE_ALL_DRAW.value,
            SignalingMessage<Any?>(currentParallaxUser!!, null, null)
        )
    }

    /**
     * Applies a play or pause for the whole call: stores playVideo, pauses or resumes the master
     * renderer when one is set, and lets the master's device stop or restart its camera while
     * other devices only update the icon. Every device clears its drawing.
     */
    override fun onToggleVideo(message: SignalingMessage<String>, isPlay: Boolean) {

        this.runOnUiThread {

            Log.i("isPlay", isPlay.toString())

            playVideo = isPlay

            if (playVideo) {
                videoViewForPause?.disableFpsReduction()
            } else {
                videoViewForPause?.pauseVideo()
            }

            if (master!!._id == currentParallaxUser!!._id)
                toggleCapturingVideo(message)
            else {
                val imgStopVideoBtn = findViewById<ImageView>(R.id.imgStopVideoBtn)
                imgStopVideoBtn.setImageResource(if (playVideo) R.drawable.ic_video else R.drawable.ic_video_off)
            }

            listDrawMessages = ArrayList()
            drawMessage()
        }
    }

    /**
     * Keeps one pointer per sender and redraws them all. Each point is scaled from the sender's
     * own width and height into deviceWidthForAnnotations by deviceHeightForAnnotations; for
     * example x 320 on a 640-wide sender gives 320 * 100 / 640 = 50 percent, then 50 * 1280 / 100
     * = 640. Points outside the sender's frame stay stored but are not drawn.
     */
    override fun onPointerMoved(message: SignalingMessage<AnnotationMessage>) {
        try {

            var wasFound = false


            // Updates the stored entry in place when the sender already has one, so each sender
            // keeps a single entry.
            pointers.forEach {

                if (it.sender._id == message.sender._id) {
                    wasFound = true
                    it.sender = message.sender
                    it.message = message.message
                }
            }

            if (!wasFound)
                pointers.add(message)

            val pointersF = ArrayList<WebRtcPointer>()

            pointers.forEach {

                // Skips points with x or y below 0 or beyond the sender's width or height.
                if (it.message!!.x > it.message!!.width ||
                    it.message!!.x < 0 ||
                    it.message!!.y > it.message!!.height ||
                    it.message!!.y < 0
                ) {
                } else {


                    // Stays the first colour when the sender is not in the group or the lookup
                    // throws.
                    var color: Int = indicatorColors[0]

                    // The color index follows the user's position in the call group
                    try {
                        for ((index, userGroup) in call!!.group!!.users.withIndex()) {

                            if (userGroup.user._id == it.sender._id) {
                                color = indicatorColors[index]
                                break
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val pointerWebRtc = WebRtcPointer(
                        (((it.message!!.x * 100f) / it.message!!.width) * deviceWidthForAnnotations) / 100f,

                        (((it.message!!.y * 100f) / it.message!!.height) * deviceHeightForAnnotations) / 100f,

                        color,
                        it.sender
                    )

                    pointersF.add(pointerWebRtc)
                }
            }

            this@TwilioActivity.runOnUiThread {
                findViewById<CirclePointer>(R.id.circlePointer)
                    .move(pointersF)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAnnotationEnded(message: SignalingMessage<AnnotationMessage>) {

        // Messages without a sender are ignored.
        if (message.sender == null)
            return

        val pointersF: ArrayList<WebRtcPointer> = ArrayList()

        try {
            // Iterates over a copy so the sender's entry can be removed from pointers during the
            // loop.
            pointers.toList().forEach {


                if (it.sender._id == message.sender._id) {
                    pointers.remove(it)


                    // A stored pointer with zero or negative width or height is dropped without a
                    // redraw entry.
                    if (!(it.message!!.width <= 0 || it.message!!.height <= 0)) {
                        var color: Int = indicatorColors[0]

                        // The color index follows the user's position in the call group
                        try {
                            for ((index, userGroup) in call!!.group!!.users.withIndex()) {

                                if (userGroup.user._id == it.sender._id) {
                                    color = indicatorColors[index]
                                    break

                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // (x - 13.5) * 100 / W * W / 100 reduces to x - 13.5, so x 500 becomes
                        // 486.5 whatever the width.
                        val pointerWebRtc = WebRtcPointer(
                            (((it.message!!.x - compensationPointer) * 100f) / deviceWidthForAnnotations) * deviceWidthForAnnotations / 100f,
                            (((it.message!!.y - compensationPointer) * 100f) / deviceHeightForAnnotations) * deviceHeightForAnnotations / 100f,
                            color,
                            it.sender
                        )
                        pointersF.add(pointerWebRtc)
                    }
                }
                // Removes every entry from pointersF when the visited pointer belongs to the
                // ending sender, so the list passed to move holds none of that sender's points.
                pointersF.toList().forEach { p ->
                    if (it.sender._id == message.sender._id) {
                        pointersF.remove(p)
                    }
                }


                this@TwilioActivity.runOnUiThread {
                    findViewById<CirclePointer>(R.id.circlePointer).move(pointersF)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("onAnnotationEndedCatch", Unit.toString())
        }
    }

    /**
     * Builds the chat and file fragments on a fresh start only. The chat gets the call's chat and
     * group users; the file fragment gets close and page callbacks that broadcast DELETE and
     * DOCUMENT_PAGE share events. A failure such as a missing call is caught and leaves both
     * fragments null.
     */
    private fun initFragments() {

        try {
            if (savedInstanceState == null) {


                fragmentChat = ChatVideoFragment()
                val users = ArrayList<User>()
                call!!.group!!.users.forEach {
                    users.add(it.user)
                }
                findViewById<LinearLayout>(R.id.lnrFragmentMessages).visibility =
                    View.VISIBLE
                // Hidden right after being made visible, so the slide-out leaves it GONE until the
                // comment button shows it.
                hideMenu(findViewById<LinearLayout>(R.id.lnrFragmentMessages))
                fragmentChat!!.retainInstance = true
                fragmentChat!!.setConversation(call!!.chat!!, users)

                fragmentChat!!.setCallback(object : ChatVideoFragment.ICallback {
                    override fun closeChat() {
                        showMenu(findViewById<LinearLayout>(R.id.buttons_linear_layout))
                        hideMenu(findViewById<LinearLayout>(R.id.lnrFragmentMessages))
                    }

                })

                fileFragment = FileInCallFragment()
                fileFragment!!.retainInstance = true
                fileFragment!!.showMinimize = true

                // Closing the file hides it locally and tells other devices to remove it with a
                // DELETE share event.
                fileFragment!!.setCallback {

                    findViewById<FrameLayout>(R.id.fragment_file).visibility = View.GONE


                    SocketCalling.getInstance().emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_SHARE_FILE.value,
                        SignalingMessage<Any>(
                            currentParallaxUser!!,
                            null,
                            message = WebRtcFile(it, "DELETE" ,"" ,currentParallaxUser!!)
                        )
                    )
                }

                fileFragment!!.setChangePage { page, file ->
                    Log.i("changePage", page.toString())
                    SocketCalling.getInstance().emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_SHARE_FILE.value,
                        SignalingMessage<Any>(
                            currentParallaxUser!!,
                            null,
                            message = WebRtcFile(file, "DOCUMENT_PAGE", page, currentParallaxUser!!)
                        )
                    )
                }
                // The file fragment fills the video surface container; the chat goes into its own
                // frame.
                supportFragmentManager.beginTransaction().replace(R.id.content_surfaces, fileFragment!!)
                    .commit()

                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.fragment_chat, fragmentChat!!)
                transaction.commit()

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sets up the screen; media and joining wait for onResume. The activity registers itself as
     * both BaseActivity callbacks before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setCallback(this, this)
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Turns off OpenSL ES in WebRTC audio for this device unless it is already flagged.
        if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true)
        }
        try {
            Log.i("DialogTest", "1")
            DialogProgress.show(supportFragmentManager)
            Log.i("DialogTest", "2")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Locked to landscape before the layout is inflated.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_twilio)
        overridePendingTransition(0, 0)
        loading = true
        runOnUiThread {
            // The display size in pixels becomes the starting widthProperty and heightProperty.
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            widthProperty = displayMetrics.widthPixels
            heightProperty = displayMetrics.heightPixels
            preferences = PreferenceManager.getDefaultSharedPreferences(this)
            // Hardware volume keys then adjust the voice-call stream.
            volumeControlStream = AudioManager.STREAM_VOICE_CALL

            audioManager = (this
                .getSystemService(AUDIO_SERVICE) as AudioManager)

            currentParallaxUser = MyApplication.user
            callService = HttpClient.instance(this).create(
                CallService::class.java
            )

            //leitura callId
            callId = intent?.extras?.getString("callId")
            val gson = Gson()
            //get call
            val callJson = intent?.extras?.getString("call")
            // Gson returns null for a null string, so a missing "call" extra leaves call null, and
            // the later call!! in JoinCallCallback or shareFile throws.
            call = gson.fromJson(callJson, object : TypeToken<Call>() {}.type)

            val localVideoView =
                findViewById<VideoView>(R.id.local_participant_video_texture_view)
            localVideoView.setVideoScaleType(VideoScaleType.ASPECT_FIT)
            val showVideoView1 =
                findViewById<VideoView>(R.id.remote_participant_video_texture_view1)
            showVideoView1.setVideoScaleType(VideoScaleType.ASPECT_FIT)
            val showVideoView2 =
                findViewById<VideoView>(R.id.remote_participant_video_texture_view2)
            showVideoView2.setVideoScaleType(VideoScaleType.ASPECT_FIT)
            val showVideoView3 =
                findViewById<VideoView>(R.id.remote_participant_video_texture_view3)
            showVideoView3.setVideoScaleType(VideoScaleType.ASPECT_FIT)
            val showVideoView4 =
                findViewById<VideoView>(R.id.remote_participant_video_texture_view4)
            showVideoView4.setVideoScaleType(VideoScaleType.ASPECT_FIT)
            // Order matters: the entry at index i belongs to the i-th user of call.group.users.
            indicatorColors.add(R.color.indicator_3698D1)
            indicatorColors.add(R.color.indicator_A670FA)
            indicatorColors.add(R.color.indicator_F58823)
            indicatorColors.add(R.color.indicator_2ED87A)
            indicatorColors.add(R.color.indicator_F8D81C)

            fullScreen()

            /*
         * Request required permissions
         */if (!checkPermissionForCameraAndMicrophone()) {
                // Only asks here; tracks are created in onResume once both permissions are
                // granted.
                requestPermissionForCameraAndMicrophone()
            }

            initViews()
            this.savedInstanceState = savedInstanceState

            initFragments()
            loading = false
        }

        // The progress dialog shown above is dismissed by DismissProgressRunnable 8 seconds later.
        Handler().postDelayed(
            DismissProgressRunnable,
            8000
        )
    }

    /**
     * Requests to join the call by callId; JoinCallCallback handles the reply. callId must be set.
     */
    fun joinCall() {
        callService!!.joinCall(callId!!).enqueue(JoinCallCallback(this))
    }

    /**
     * Claims the master role for this user only when no master is known yet.
     */
    internal fun changeMasterHandler() {
        if (master == null) changeMaster(MyApplication.user)
    }

    /**
     * Connects the signaling socket for this user and call, then checks after one second: when
     * connected it joins the room named by callId, otherwise it calls itself again, which repeats
     * the connect. A throwing connect is logged and the check still runs.
     */
    private fun connectSocket() {
        try {
            SocketCalling.instance.connect(
                this, currentParallaxUser!!,
                call!!._id!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Handler(Looper.getMainLooper()).postDelayed({
            if (SocketCalling.instance.socket != null && SocketCalling.instance.socket!!.connected()) connectToRoom(
                callId!!
            ) else connectSocket()
        }, 1000)
    }

    /**
     * Acts only on a change to wifi: wifiPreferred becomes true, so a second wifi event is ignored
     * until a disconnect. A live socket goes straight to connectToRoom; otherwise the socket is
     * rebuilt first.
     */
    fun onWifiConnected() {
        if (!loading) {
            if (!SocketCalling.instance.wifiPreferred) {
                //se conectar no wifi e não estiver na escolha de rede apenas reconectar na sala
                // se tem socket conecta na sala, senão recadastra usuário e conecta na sala

                SocketCalling.instance.wifiPreferred = true
                if (SocketCalling.instance.socket == null || !SocketCalling.instance.socket!!.connected()) connectSocket() else connectToRoom(
                    callId!!
                )
            }
        }
    }

    /**
     * Mirror of onWifiConnected: acts only while wifi was preferred, clears the flag and
     * reconnects the room or the socket.
     */
    fun onWifiDisconnected() {
        if (!loading) {
            if (SocketCalling.instance.wifiPreferred) {
                SocketCalling.instance.wifiPreferred = false
                if (SocketCalling.instance.socket == null || !SocketCalling.instance.socket!!
                        .connected()
                ) connectSocket() else connectToRoom(callId!!)
            }
        }
    }

    fun onWifiChanged() {}

    /**
     * Rebuilds the whole drawing from listDrawMessages on each call: the fragments are joined into
     * one 1280x720 SVG document and set on the SVG view. A document that fails to parse is caught
     * and the view keeps its previous drawing; an empty list gives an empty document, which clears
     * it.
     */
    private fun drawMessage() {
        val svgImageView: SVGImageView =
            findViewById<View>(R.id.svg_image) as SVGImageView
        svgImageView.clearAnimation()
        viewBox = "0 0 1280 720"
        var shapes = ""
        for (shape in listDrawMessages) {
            shapes += shape
        }
        try {
            val svg = SVG.getFromString(
                "<svg width=\"1280\" height=\"720\" xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" viewBox=\""
                        + viewBox + "\">"
                        + shapes
                        + "</svg>"
            )
            // AndroidSVG reports -1 when the document has no usable width; the width attribute
            // here is fixed, so a parsed document is set.
            if (svg.getDocumentWidth() != -1f) {
                val newBM = Bitmap.createBitmap(
                    ceil(svg.getDocumentWidth().toDouble())
                        .toInt(),
                    ceil(svg.getDocumentHeight().toDouble())
                        .toInt(), Bitmap.Config.ARGB_8888
                )
                val bmCanvas = Canvas(newBM)

                // Clear background to white
                bmCanvas.drawRGB(255, 255, 255)

                // Render our document onto our canvas
                svg.renderToCanvas(bmCanvas)
                svgImageView.setSVG(svg)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    //<ScreeShot>
    private fun uploadBase64(bitmap: Bitmap) {
        // Sends the picture as a quality-100 JPEG encoded with Base64.DEFAULT, which wraps lines,
        // to the folder of the user who asked, then shares the stored file through shareFile. A
        // network failure hides the flash panel; a reply with no body or object throws inside
        // onResponse, is caught and nothing is shared.
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val service = HttpClient.instance(this)
            .create(Services::class.java)
        // userScreenShot must have been set by onScreenShot before any picture is taken.
        val screenShotFolderID: String = userScreenShot!!._id!!
        service.uploadBase64(
            screenShotFolderID,
            Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        )
            .enqueue(object : Callback<HttpResponse<WebRtcFileScreen>> {
                override fun onFailure(call: retrofit2.Call<HttpResponse<WebRtcFileScreen>>, t: Throwable) {
                    findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.GONE
                    t.printStackTrace()
                }

                override fun onResponse(
                    call: retrofit2.Call<HttpResponse<WebRtcFileScreen>>,
                    response: Response<HttpResponse<WebRtcFileScreen>>
                ) {
                    try {
                        val aux: HttpResponse<WebRtcFileScreen> =
                            response.body() as HttpResponse<WebRtcFileScreen>
                        shareFile(bitmap, aux.`object`!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    //<ScreeShot/close>

    //<ScreeShot>
    private fun setScreenShotSocket(bitmap: Bitmap) {
        // Shows the captured image in the flash panel for 8 seconds.
        Log.i("ScreenShotEvent", "setScreenShotSocket")

        findViewById<ImageView>(R.id.imgScreenShot).setImageBitmap(bitmap)
        findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.VISIBLE

        Handler(Looper.getMainLooper()).postDelayed(  {
            findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.GONE
        },8000 )
    }

    /**
     * Makes the uploaded screenshot the shared file and posts it to the call's group. Retrofit
     * calls onResponse for any HTTP reply, so the preview and the SIDENAV_SCREEN message follow
     * even a server error; only a network failure just hides the flash panel.
     */
    private fun shareFile(bitmap: Bitmap, file: WebRtcFileScreen) {
        val filesTosend : ArrayList<WebRtcFileScreen> =ArrayList<WebRtcFileScreen>()
        // Kept so the preview's open button can broadcast this file with a LOAD event.
        fileShared = File(
            file._id, file.folder,
            file.name, file.size,
            file.user, file.fileType,
            file.bundle, file.preview,
            file.isPreview, file.created
        )
        filesTosend.add(file)
        val webRTCsend = WebRtcFiles(filesTosend, true)
        val service = HttpClient.instance(this)
            .create(Services::class.java)
        service.shareFile(call!!.group!!._id!!, webRTCsend)
            .enqueue(object : Callback<JsonObject> {
                override fun onFailure(
                    call: retrofit2.Call<JsonObject>,
                    t: Throwable
                ) {
                    Log.w("errort", "shareFile", t)
                    findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.GONE
                }

                override fun onResponse(
                    call: retrofit2.Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    setScreenShotSocket(bitmap)
                    SocketCalling.instance.emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_SIDENAV_SCREEN.value,
                        SignalingMessageFile(
                            userScreenShot!!, file
                        )
                    )
                }
            })
    }

    //</ScreeShot/close>

    private fun showMenu(view: View) {
        // Makes the view visible and slides it back to its resting place over 300 ms; hideMenu
        // reverses this and sets GONE only when its animation ends.
        view.visibility = View.VISIBLE
        view.animate().translationY(0f)
            .alpha(1.0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                }
            })
    }

    private fun hideMenu(view: View) {
        // Slides the view down by its own height while fading out; a view not yet laid out has
        // height 0 and only fades.
        view.animate().translationY(view.height.toFloat())
            .alpha(0.0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    view.visibility = View.GONE
                }
            })
    }

    private fun toast(context: Context, text: String) = MyToast.makeText(context, text, Toast.LENGTH_LONG).show()

    /**
     * Wires every control of the call screen. Several actions only send a signaling message and
     * the work happens where it is received, for example the screenshot button on the master's
     * device and the master handover in handleNewUserRole.
     */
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

        // Starts with the extra options hidden and the main buttons shown.
        hideMenu(findViewById<RelativeLayout>(R.id.layoutMoreOptions))
        showMenu(buttonsLinearLayout)


        findViewById<TextView>(R.id.imgChangeMaster).setOnClickListener(ChangeHostClickListener(this))

        findViewById<LinearLayout>(R.id.imgAddUser).setOnClickListener {
            // Opens the add-members dialog for the call's group; call and callId must be set.
            DialogAddMembersVideoCall(NoOpAddMembersCallback(), this@TwilioActivity.call!!.group!!, callId!!).show(
                    supportFragmentManager, "")
        }

        findViewById<LinearLayout>(R.id.imgOpenFiles).setOnClickListener {
            runOnUiThread {
                // Sharing a library file needs connected glasses. Without them, a toast is shown and
                // no file picker opens.
                if (isConnectedGlasses) {
                    ShareLibraryFileClickListener(this@TwilioActivity).onClick(it)
                } else
                    toast(
                            this@TwilioActivity,
                            "Para compartir archivos, no tiene un dispositivo de lentes vinculado."
                    )
            }
        }


        // Ends annotation mode: swaps the two buttons, sends ANNOTATION_ENDED with the maximized
        // size and a 0,0 point, and stops the master's view from consuming touches.
        with(findViewById<LinearLayout>(R.id.hideAnnotations)) {
            this.setOnClickListener {
                annotationsOn = false
                this@TwilioActivity.findViewById<LinearLayout>(R.id.imgAnnotations).visibility = View.VISIBLE
                this@TwilioActivity.findViewById<LinearLayout>(R.id.hideAnnotations).visibility = View.GONE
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
                for ((key, value) in videoViewMap) {
                    if (key.identity == master!!.get_id()) {
                        // Touches on the master's view are no longer consumed for drawing
                        value.setOnTouchListener { _, _ -> false }
                    }
                }
            }
        }

        with(findViewById<LinearLayout>(R.id.imgAnnotations)) {
            this.setOnClickListener(AnnotationsClickListener(this@TwilioActivity))
        }

        findViewById<ImageView>(R.id.changeCameraBtn).setOnClickListener {
            switchCamera()
        }

        findViewById<ImageView>(R.id.maximizeFile).setOnClickListener {
            findViewById<FrameLayout>(R.id.fragment_file).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.maximizeFile).visibility = View.GONE

        }
        // Toggles the local camera track without unpublishing it and reports the new state with a
        // PAUSE_VIDEO or PLAY_VIDEO event.
        findViewById<ImageView>(R.id.turnOffCamera)!!.setOnClickListener {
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
            // playVideo is toggled locally after each emit, and it starts true, so the first tap
            // sends MASTER_PAUSE_VIDEO.
            if (playVideo) {
                SocketCalling.instance.emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_MASTER_PAUSE_VIDEO.value,
                        SignalingMessage(currentParallaxUser!!, master!!, null)
                )
                playVideo = false
            } else {
                deleteAllDraw()
                SocketCalling.instance.emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_MASTER_PLAY_VIDEO.value,
                        SignalingMessage(currentParallaxUser!!, master!!, null)
                )
                playVideo = true
            }

        }

        // Flips the microphone track's enabled state and its icon; before the track exists a tap
        // does nothing.
        findViewById<ImageView>(R.id.muteBtn)!!.setOnClickListener {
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

        // Broadcasts the last screenshot as a LOAD share so every device opens it; fileShared must
        // be set.
        findViewById<RobotoBold>(R.id.imgScreenShotOpen).setOnClickListener {
            Log.i("ScreenShotEvent", "imgScreenShotOpen")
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

        // Opens the chat panel in place of the buttons and scrolls to the latest message.
        findViewById<LinearLayout>(R.id.img_comment).setOnClickListener {

            showMenu(findViewById<LinearLayout>(R.id.lnrFragmentMessages))
            hideMenu(findViewById<LinearLayout>(R.id.buttons_linear_layout))
            fragmentChat!!.moveScroll()
        }
        findViewById<ImageView>(R.id.img_full_screen_exit).setOnClickListener {
            // Shows or hides the maximized master container; masterRelativeLayout must have been
            // set by a maximize method.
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


        // Long-press handover: only the master, while video plays, can pass the role to the
        // participant shown in this view. The view is matched in videoViewMap by id and
        // changeMaster announces the new master; the press is always consumed. The same handler
        // repeats for views 3, 2 and 1.
        findViewById<VideoView>(R.id.remote_participant_video_texture_view4).setOnLongClickListener {

            if (master != null) {
                if (master!!.get_id() == currentParallaxUser!!.get_id() && playVideo) {
                    for ((key, value) in videoViewMap) {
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

        // Progress p means zoom p + 1, so progress 0 is 1x; the new step is sent to the whole call
        // and the master's device applies it in onZoom.
        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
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

        findViewById<VideoView>(R.id.local_participant_video_texture_view).setVideoScaleType(VideoScaleType.ASPECT_FIT)

    }

    /**
     * Resizes a tile's photo and initial to a centred square half the parent's height; a 400 px
     * tall tile gives 200x200. Both children must exist or the !! at the end throws.
     */
    internal fun fixSizeContentVideoTextureView(parent: Any?) {
        var imgFoto: CircleImageView? = null
        var txtInicialUser: Roboto? = null
        val relativeChildParent = parent as RelativeLayout
        // Starts at childCount, where getChildAt returns null, and walks down; later matches
        // overwrite earlier ones, so the lowest-indexed child of each type is used.
        for (childCount in relativeChildParent.childCount downTo 0) {
            if (relativeChildParent.getChildAt(childCount) is CircleImageView) {
                Log.i("childcount", "hijo relative$childCount")
                imgFoto = relativeChildParent.getChildAt(childCount) as CircleImageView
            }
            if (relativeChildParent.getChildAt(childCount) is Roboto) {
                Log.i("childcount", "hijo relative$childCount")
                txtInicialUser = relativeChildParent.getChildAt(childCount) as Roboto
            }
        }
        val params = RelativeLayout.LayoutParams((relativeChildParent.height * 0.5).toInt(), (relativeChildParent.height * 0.5).toInt())
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        imgFoto!!.layoutParams = params
        txtInicialUser!!.layoutParams = params
    }

    /**
     * Asks the master's device for a screenshot; the master receives it as onScreenShot.
     */
    private fun emitScreenShot() {
        Log.i("ScreenShotEvent", "emitScreenShot")
        SocketCalling.getInstance().emitMessage(SignalingEvent.CALL_SIGNALLING_IO_SCREENSHOT.value, SignalingMessage(this.currentParallaxUser!!, this.master, null))
    }

    /**
     * Only announces the new master; the role is applied where handleNewUserRole receives it. A
     * null newMaster is sent as it is.
     */
    fun changeMaster(newMaster: User?) {
        SocketCalling.getInstance().emitMessage(SignalingEvent.CALL_SIGNALLING_IO_USER_ROLE.value, SignalingMessage(this.currentParallaxUser!!, null, newMaster))
        fullScreen()
    }

    private fun convertDpToPx(dp: Float): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Applies a role change on the UI thread through HandleNewUserRoleRunnable.
     */
    override fun handleNewUserRole(user: User) {
        Log.i("debugroles", "handleNewUserRole user => $user")
        runOnUiThread(HandleNewUserRoleRunnable(this, user))
    }

    /**
     * Shows a participant's label: the view's first child must be a Button, which gets the first
     * word of the user's full name, and both it and the view are tinted with the colour at the
     * user's group index. A user past the fifth colour makes the lookup throw, which is caught and
     * leaves the label as it was.
     */
    internal fun getNameUser(idUser: String, relativeView: RelativeLayout) {
        Log.i("ADDREMOTEPARTICIPANT", "getNameUser")
        relativeView.visibility = View.VISIBLE
        val btnNameUser = relativeView.getChildAt(0) as Button
        var i = 0
        try {
            val group = this.call!!.group
            for (groupUser in group!!.users) {
                if (groupUser.user._id == idUser) {
                    val color = indicatorColors[i]
                    Log.i("ADDREMOTEPARTICIPANT", "getNameUser -> color -> $color")
                    btnNameUser.text = groupUser.user.fullName!!.split(" ")[0].toString()
                    btnNameUser.backgroundTintList = ContextCompat.getColorStateList(this@TwilioActivity, color)
                    relativeView.backgroundTintList = ContextCompat.getColorStateList(this@TwilioActivity, color)
                    relativeView.bringToFront()
                }
                Log.i("debugroles", "nameuser i++ antes ")
                i++
                Log.i("debugroles", "nameuser i++ desoues ")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns getString of the user's colour resource with every "ff" removed. The last matching
     * index wins, an unknown id keeps the first colour, and a match past the fifth colour throws,
     * is caught and keeps the colour found so far.
     */
    internal fun getColorUser(idUser: String): String {
        var idColor = indicatorColors[0]
        try {
            val group = this.call!!.group
            var i = 0
            for (groupUser in group!!.users) {
                if (groupUser.user._id == idUser) {
                    idColor = indicatorColors[i]
                }
                i++
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return getString(idColor).replace("ff", "")
    }

    /**
     * Reorders the layout through OrderLayoutsRunnable after 3 seconds.
     */
    internal fun orderLayouts() {
        Handler().postDelayed(OrderLayoutsRunnable(this), 3000L)
    }

    /**
     * Side layout: the buttons bar aligns right at full height, the top bar stacks vertically on
     * the left, the messages panel is 320 dp wide on the right and zoom is 250 dp wide; the button
     * groups stack vertically. A missing or differently typed view throws and is caught, keeping
     * the changes made before it.
     */
    internal fun orderLayoutsHorizontal() {

        try{
            var paramBtnsActionsParent = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            paramBtnsActionsParent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            (findViewById<View>(R.id.btnsActionsParent) as LinearLayout).layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (findViewById<View>(R.id.buttons_linear_layout) as LinearLayout).layoutParams = paramBtnsActionsParent
            (findViewById<View>(R.id.buttons_linear_layout) as LinearLayout).orientation = LinearLayout.HORIZONTAL

            val relativeParamMessageLayouts = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            relativeParamMessageLayouts.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            (findViewById<View>(R.id.layoutTop) as LinearLayout).layoutParams = relativeParamMessageLayouts
            (findViewById<View>(R.id.layoutTop) as LinearLayout).orientation = LinearLayout.VERTICAL

            val relativeParamMessageLayouts2 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(convertDpToPx(320f), RelativeLayout.LayoutParams.MATCH_PARENT))
            relativeParamMessageLayouts2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            (findViewById<View>(R.id.lnrFragmentMessages) as LinearLayout).layoutParams = relativeParamMessageLayouts2
            (findViewById<View>(R.id.lnrZoom) as LinearLayout).layoutParams = LinearLayout.LayoutParams(convertDpToPx(250f), LinearLayout.LayoutParams.MATCH_PARENT)
            (findViewById<View>(R.id.btnDrawOrder) as LinearLayout).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
            (findViewById<View>(R.id.btnsActions) as LinearLayout).orientation = LinearLayout.VERTICAL
            (findViewById<View>(R.id.btnsActions2) as LinearLayout).orientation = LinearLayout.VERTICAL
            (findViewById<View>(R.id.btnDrawOrder) as LinearLayout).orientation = LinearLayout.VERTICAL
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Bottom layout: the buttons bar spans the bottom, the top bar runs horizontally across the
     * top, the messages panel is 320 dp tall at the bottom, and the button groups are laid out in
     * rows.
     */
    private fun orderLayoutsVertical() {
        try {
            val relativeParamButtons = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
            relativeParamButtons.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            (findViewById<View>(R.id.buttons_linear_layout) as LinearLayout).layoutParams = relativeParamButtons
            (findViewById<View>(R.id.buttons_linear_layout) as LinearLayout).orientation = LinearLayout.VERTICAL

            val relativeParamMessageLayouts = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
            relativeParamMessageLayouts.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            (findViewById<View>(R.id.layoutTop) as LinearLayout).layoutParams = relativeParamMessageLayouts
            (findViewById<View>(R.id.layoutTop) as LinearLayout).orientation = LinearLayout.HORIZONTAL

            val relativeParamMessageLayouts2 = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, convertDpToPx(320f)))
            relativeParamMessageLayouts2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            (findViewById<View>(R.id.lnrFragmentMessages) as LinearLayout).layoutParams = relativeParamMessageLayouts2
            (findViewById<View>(R.id.lnrZoom) as LinearLayout).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            (findViewById<View>(R.id.btnDrawOrder) as LinearLayout).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            (findViewById<View>(R.id.btnsActions) as LinearLayout).orientation = LinearLayout.HORIZONTAL
            (findViewById<View>(R.id.btnsActions2) as LinearLayout).orientation = LinearLayout.HORIZONTAL
            (findViewById<View>(R.id.btnDrawOrder) as LinearLayout).orientation = LinearLayout.HORIZONTAL
        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Reads the USB state on every access, and each read also updates the glasses icons and the
     * camera-switch button.
     */
    val isConnectedMoverioBt35: Boolean get() = isConnectedMoverioBt35()

    /**
     * True only while either of two fixed USB device paths is present and the phone camera is not
     * chosen. The open-glasses icon shows when glasses are present with the phone camera, the
     * phone icon when glasses drive the video, and the switch-camera button hides only in that
     * second case.
     */
    internal fun isConnectedMoverioBt35(): Boolean {
        val manager = this.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = manager.deviceList
        val isConnected = (deviceList["/dev/bus/usb/002/003"] != null || deviceList["/dev/bus/usb/002/004"] != null)

        val imgMoverioConnected = findViewById<ImageView>(R.id.img_ar_glasses_open)
        imgMoverioConnected.visibility = if (isConnected && this.useCameraPhone) View.VISIBLE else View.GONE

        val imgAiPoweredConnected = findViewById<ImageView>(R.id.img_ar_glasses_phone)
        imgAiPoweredConnected.visibility = if (isConnected && !this.useCameraPhone) View.VISIBLE else View.GONE

        if (isConnected && !this.useCameraPhone) {
            findViewById<ImageView>(R.id.changeCameraBtn).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.changeCameraBtn).visibility = View.VISIBLE
        }

        if (isConnected && !this.useCameraPhone) {
            return true
        }

        return false
    }

    /**
     * Places a small tile at a slot number, along the right edge in portrait or along the top in
     * landscape.
     */
    internal fun minimizeXYlayout(relativeLayout: RelativeLayout, top: Int) {
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE ->
                minimizeLayoutLandscape(relativeLayout, top)
            else ->
                minimizeLayoutPortrait(relativeLayout, top)
        }
    }

    /**
     * Re-adds the child at index 0 of its parent so its siblings draw above it.
     */
    private fun sendViewToBack(child: View) {
        val parent = child.parent as ViewGroup
        parent?.let {
            parent.removeView(child)
            parent.addView(child, 0)
        }
    }


    /**
     * Makes a tile the master's full view. The computed size is stored only in
     * heightFromMaximizeLayout and widthFromMaximizeLayout for annotations, while the tile,
     * signature pad and SVG layers all get fixed 1280x720 params, centred. For a viewer on
     * 1920x1080, 1920 / 1080 is 1 in integer division, so the height becomes 1920 * 9 / 16 = 1080;
     * on 2400x1080 the ratio is 2 and the width becomes 1080 * 16 / 9 = 1920.
     */
    internal fun maximizeLayout(relativeLayout: RelativeLayout) {
        this.widthProperty = displayMetrics.widthPixels
        this.heightProperty = displayMetrics.heightPixels

        var maximizeHeight = this.heightProperty
        var maximizeWidth = this.widthProperty

        // The master keeps the full screen size, except that a portrait master gets height width *
        // 16 / 9.
        if (this.master!!._id != this.currentParallaxUser!!._id) {
            if (widthProperty / heightProperty <= 1) {
                maximizeHeight = widthProperty * 9 / 16
            } else {
                maximizeWidth = heightProperty * 16 / 9
            }
        }else {
            if (orientation == "port") {
                maximizeHeight = widthProperty * 16 / 9
            }
        }
        // One params object for all three layers, so video, signature pad and drawing cover the
        // same area.
        val p1 = RelativeLayout.LayoutParams(1280, 720)
        heightFromMaximizeLayout = maximizeHeight
        widthFromMaximizeLayout = maximizeWidth
        p1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        relativeLayout.layoutParams = p1
        findViewById<RelativeLayout>(R.id.signaturePadLayout).layoutParams = p1
        findViewById<RelativeLayout>(R.id.svgLayout).layoutParams = p1
        sendViewToBack(relativeLayout)
        relativeLayout.visibility = View.VISIBLE
        masterRelativeLayout = relativeLayout

        for ((participant, view) in videoViewMap) {
            // keep the master's video view as the one to pause
            if (participant.identity == this.master!!._id) {
                // The master's entry must be a VideoView here, or the cast throws.
                videoViewForPause = view as VideoView
            }
        }
    }

    /**
     * Same sizing as maximizeLayout but from the default display's size; it keeps the tile's
     * stacking order and expects the master's view to be a MySurfaceView.
     */
    internal fun maximizeLayoutGlasses(relativeLayout : RelativeLayout) {
        val display: Display = windowManager.defaultDisplay
        widthProperty = display.width
        heightProperty = display.height

        var height = heightProperty
        var width = widthProperty

        if (this.master!!.get_id() != this.currentParallaxUser!!.get_id()) {
            if ((widthProperty / heightProperty) <= 1) {
                height = widthProperty * 9 / 16
            } else {
                width = heightProperty * 16 / 9
            }
        } else {
            if(orientation == "port"){
                height = widthProperty * 16 / 9
            }
        }

        val params = RelativeLayout.LayoutParams(1280, 720)

        heightFromMaximizeLayout = height
        widthFromMaximizeLayout = width

        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        relativeLayout.layoutParams = params

        val signaturePadLayout: RelativeLayout = findViewById(R.id.signaturePadLayout)
        signaturePadLayout!!.layoutParams = params

        val svgLayout: RelativeLayout = findViewById(R.id.svgLayout)
        svgLayout!!.layoutParams = params

        relativeLayout.visibility = View.VISIBLE
        masterRelativeLayout = relativeLayout

        for ((k, v) in videoViewMap.entries) {
            if (k.identity == master!!.get_id()) {
                videoViewForPause = v as MySurfaceView
            }
        }
    }

    /**
     * Stores the master's orientation and reorders the layout.
     */
    override fun onOrientationMaster(orientation: String) {
        runOnUiThread {
            this.orientation = orientation
            orderLayouts()
        }
    }

    /**
     * Rebuilds and republishes the local video track: unpublish and release the old one, create
     * one for the current camera and publish it. When createLocalVideo fails it schedules another
     * reconnectTwilio after 500 ms, and the publish here throws on the null track and is caught,
     * so a failing camera is tried again every half second.
     */
    internal fun reconnectTwilio() {
        try{
            if (localVideoTrack != null) {
                if (localParticipant != null) {
                    localParticipant!!.unpublishTrack(localVideoTrack!!)
                }
                localVideoTrack!!.release()
                localVideoTrack = null
            }
            createLocalVideo()
            localParticipant!!.publishTrack(this.localVideoTrack!!)
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Runs CountTimeRunnable on the main thread one second later.
     */
    internal fun countTime() {
        val s = Handler(Looper.getMainLooper())
        s.postDelayed(CountTimeRunnable(this), 1000)
    }

    /**
     * Slot p in portrait: 149x84 dp, 10 dp from the right and 10 + 94 * p + 60 dp from the top, so
     * slot 2 sits 258 dp down.
     */
    private fun minimizeLayoutPortrait(relativeLayout: RelativeLayout, position: Int){
        val params2 = RelativeLayout.LayoutParams(convertDpToPx(149f), convertDpToPx(84f))
        params2.setMargins(0,convertDpToPx(10f + (84 * position).toFloat() + (10 * position).toFloat() + 60f),convertDpToPx(10f),0)
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        relativeLayout.layoutParams = params2
        relativeLayout.visibility = View.VISIBLE
        relativeLayout.bringToFront()
    }

    /**
     * Slot p in landscape: 149x84 dp, 10 dp from the top and 10 + 159 * p + 60 dp from the left,
     * so slot 1 sits 229 dp in.
     */
    private fun minimizeLayoutLandscape(relativeLayout: RelativeLayout, position: Int){
        val params2 = RelativeLayout.LayoutParams(convertDpToPx(149f), convertDpToPx(84f))
        params2.setMargins(convertDpToPx(10f + (149 * position).toFloat() + (10 * position).toFloat() + 60f),convertDpToPx(10f),0,0)
        params2.addRule(RelativeLayout.ALIGN_BASELINE)
        relativeLayout.layoutParams = params2
        relativeLayout.visibility = View.VISIBLE
        relativeLayout.bringToFront()
    }

    /*
   * Allow user to hang up
   */

   private fun openDialogFinishCall() {
        // Confirms hang-up; choosing No or dismissing the dialog returns to full screen.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.msg_hang_up))
            .setMessage(getString(R.string.msg_hang_up_confirmation))
            .setPositiveButton(R.string.yes_option_end_call_message_dialog) { _, _ ->  hangUp() }
            .setNegativeButton("No") { _, _ -> fullScreen() }
            .setOnDismissListener { fullScreen() }
            .show()
    }

    /**
     * Reports the number of remote participants to the server, then tears the call down in
     * onResponse: the room is disconnected with the flag set so the views are not rebuilt, both
     * tracks and the glasses camera are released, and FinishCallActivity opens with callId. A null
     * room or callId throws before the request and is caught.
     */
    private fun hangUp() {
        try{
            //get retrofit
            val mServices : Services = HttpClient.instance(this).create(Services::class.java)!!
            //do call request
            mServices.finishCall(callId!!, Participants(room!!.remoteParticipants.size)).enqueue(object  : Callback<JsonObject>{
                override fun onFailure(call: retrofit2.Call<JsonObject>?, t: Throwable?) {
                    t!!.printStackTrace()
                    onResponse(call, null)
                }

                override fun onResponse(call: retrofit2.Call<JsonObject>?, response: Response<JsonObject>?) {
                    // Teardown runs once the request ends, whether the server answered or not.
                    if (room != null && room!!.state != Room.State.DISCONNECTED) {
                        room!!.disconnect()
                        disconnectedFromOnDestroy = true
                    }

                    // Release the local audio and video tracks ensuring any memory allocated to audio
                    // or video is freed.
                    if (localAudioTrack != null) {
                        localAudioTrack!!.release()
                        localAudioTrack = null
                    }
                    if (localVideoTrack != null) {
                        localVideoTrack!!.release()
                        localVideoTrack = null
                    }

                    if (mCameraDevice != null) {
                        mCameraManager!!.close(mCameraDevice!!)
                        mCameraDevice = null
                    }

                    //go to finish call activity
                    val intent = Intent(this@TwilioActivity, FinishCallActivity::class.java)
                    intent.putExtra("callId", callId)
                    startActivity(intent)
                    finish()

                }

            })

        }catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * For the camera and microphone request, a toast appears unless every result is granted; an
     * empty result array folds to true and shows nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mPermissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            val granted = grantResults.fold(true) { acc, i ->
                acc && (i == PackageManager.PERMISSION_GRANTED)
            }

            if(!granted) {
                Toast.makeText(this, "Permisos necesarios", Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Opus for audio and VP8 for video, offered as preferred codecs in connectToRoom.
     */
    private fun getAudioCodec(): AudioCodec {
        return OpusCodec()
    }

    private fun getVideoCodec(): VideoCodec {
        return Vp8Codec()
    }


    /**
     * Phone camera: takes a picture through the Camera1 capturer, delivered to photographer.
     * Glasses: writes a JPEG named by the time to the second into the external storage root and
     * keeps takePicture's status for onPictureCompleted.
     */
    private fun captureScreenShot(){

        if (!isConnectedMoverioBt35()) {
            cameraCapturerCompat!!.takePicture(photographer)
        } else {
            val picFilename = "image_" + SimpleDateFormat("yyyyMMddHHmmss")
                    .format(Date(System.currentTimeMillis())) + ".jpg"
            screenCamera = java.io.File(
                    Environment.getExternalStorageDirectory().absolutePath,
                    picFilename)

            screenCameraStatus = mCameraDevice!!.takePicture(this.screenCamera)

        }
    }


    /**
     * Runs after onCreate: re-registers with the signaling socket on every resume, and on the
     * first resume with both permissions creates tracks and requests to join. The codecs are set
     * in this same main-thread pass, before any Retrofit reply, which Android delivers on the main
     * thread, is handled.
     */
    override fun onResume() {
        super.onResume()
        if(!loading){
            SocketCalling.getInstance().init(this, this)
            if (localVideoTrack == null && checkPermissionForCameraAndMicrophone()) {
                createAudioAndVideoTracks()
                joinCall()
            }
            audioCodec = getAudioCodec()
            videoCodec = getVideoCodec()
            // Syncs the reconnecting bar with the room state when the screen comes back.
            if(room != null){
                findViewById<ProgressBar>(R.id.reconnecting_progress_bar)!!.visibility = if (room!!.state != Room.State.RECONNECTING)
                    View.GONE
                else
                    View.VISIBLE
            }
        }
    }

    /**
     * Reports the remaining participant count through finishCall; a null room or callId throws
     * inside the try and skips the report. Then it disconnects with the flag set so onDisconnected
     * does not rebuild the views, frees both tracks and closes the glasses camera before
     * super.onDestroy.
     */
    override fun onDestroy() {

        try{
            //get retrofit
            val mServices : Services = HttpClient.instance(this).create(Services::class.java)!!
            //do call request
            mServices.finishCall(callId!!, Participants(room!!.remoteParticipants.size)).enqueue(FinishCallCallback())

        }catch (e: Exception){
            e.printStackTrace()
        }

        if (room != null && room!!.state != Room.State.DISCONNECTED) {
            room!!.disconnect()
            disconnectedFromOnDestroy = true
        }

        // Release the local audio and video tracks ensuring any memory allocated to audio
        // or video is freed.
        if (localAudioTrack != null) {
            localAudioTrack!!.release()
            localAudioTrack = null
        }
        if (localVideoTrack != null) {
            localVideoTrack!!.release()
            localVideoTrack = null
        }
        if (mCameraDevice != null) {
            mCameraManager!!.close(mCameraDevice!!)
            mCameraDevice = null
        }
        super.onDestroy()
    }

    /**
     * True only when both camera and microphone are granted.
     */
    private fun checkPermissionForCameraAndMicrophone(): Boolean {
        val resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        return resultCamera == PackageManager.PERMISSION_GRANTED && resultMic == PackageManager.PERMISSION_GRANTED
    }

    /**
     * When the system says a rationale should be shown, only a toast appears and nothing is
     * requested.
     */
    private fun requestPermissionForCameraAndMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            //toast
            Toast.makeText(this, "Permisos necesarios", Toast.LENGTH_LONG).show()
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    CAMERA_MIC_PERMISSION_REQUEST_CODE)
        }
    }

    /*
   * Create local media
   */
    internal fun createAudioAndVideoTracks() {
        // Share your microphone, once: a track that exists stays published with its mute state
        if (localAudioTrack == null) {
            localAudioTrack = LocalAudioTrack.create(this, true, "mic")
        }

        // Get a CameraCapturer object
        cameraCapturerCompat = CameraCapturer(this, getAvailableCameraSource())

        // Share your camera with a localVideoTrack
        createLocalVideo()
    }

    /**
     * Opens the glasses camera into the surface of local view 2 and starts capture, closing any
     * previous device first. The state callback restarts the preview when capture starts and
     * uploads the picture file after takePicture completes.
     */
    private fun openCameraBt35() {
        try {
            mCaptureStateCallback = object : CaptureStateCallback{
                override fun onPreviewStarted() {}

                override fun onPreviewStopped() {}

                override fun onCaptureStarted() {
                    mCameraDevice!!.startPreview()
                }

                override fun onCaptureStopped() {}

                override fun onRecordStarted() {}

                override fun onRecordStopped() {}

                override fun onPictureCompleted() {
                    if(screenCameraStatus != null){
                        // A status of 0 from takePicture is treated as success; any other value
                        // skips the upload.
                        if(screenCameraStatus==0){
                            val bitmap = BitmapFactory.decodeFile(screenCamera!!.path)
                            if(bitmap != null){
                                uploadBase64(bitmap);
                            }
                        }
                    }
                }

            }
            mCameraManager = CameraManager(this)
            mPermissionHelper = PermissionHelper(this)

            if(mCameraDevice != null){
                mCameraManager!!.close(mCameraDevice)
            }

            Log.i("camarasepson", "cameramanager => "+ mCameraManager)
            Log.i("camarasepson", "mPermissionHelper => "+ mPermissionHelper)
            Log.i("camarasepson", "mCameraDevice => "+ mCameraDevice)
            Log.i("camarasepson", "mCaptureStateCallback => "+ mCaptureStateCallback)

            Log.i("camarasepson", "local_participant_video_texture_view_2.holder => "+ findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2).holder)
            mCameraDevice = mCameraManager!!.open(mCaptureStateCallback, null, findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2).holder)
            startCaptureMoverio()


        }catch (e: java.lang.Exception){
            e.printStackTrace()
        }
    }


    /**
     * Uses widthProperty, heightProperty and fpsProperty as they are, so they must be set before
     * the camera opens. They start at 1280, 720 and 30.
     */
    private fun startCaptureMoverio(){
        try{
            // The property is read, changed and written back before capture and preview start.
            val properties: CameraProperty = mCameraDevice!!.property
            properties.setCaptureSize(widthProperty, heightProperty);
            properties.setCaptureFps(fpsProperty);
            mCameraDevice!!.property = properties;
            mCameraDevice!!.startCapture();
            mCameraDevice!!.startPreview();

        }catch (e: java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * Builds the local video track for whichever camera isConnectedMoverioBt35 selects. Glasses:
     * the phone capturer is stopped, the glasses surface shown, the camera opened and the surface
     * itself captured with ViewCapturer. Phone: the camera track uses videoConstraints and renders
     * into the local VideoView. localVideoTrack is cleared on entry and stays null when creation
     * fails.
     */
    private fun createLocalVideo() {
        try {
            localVideoTrack = null

            if (isConnectedMoverioBt35()){
                // The Moverio camera draws into the surface view, which is then captured as the local track
                cameraCapturerCompat!!.stopCapture();
                (findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2).parent as RelativeLayout).visibility = View.VISIBLE
                (findViewById<VideoView>(R.id.local_participant_video_texture_view).parent as RelativeLayout).visibility = View.GONE

                openCameraBt35();
                val capturer =  ViewCapturer(findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2))
                localVideoTrack = LocalVideoTrack.create(this, true, capturer)
            }else{
                (findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2).parent as RelativeLayout).visibility = View.GONE
                (findViewById<VideoView>(R.id.local_participant_video_texture_view).parent as RelativeLayout).visibility = View.VISIBLE
                localVideoTrack = LocalVideoTrack.create(this, true, cameraCapturerCompat!!, videoConstraints, "camera")
                localVideoTrack!!.addRenderer(findViewById<VideoView>(R.id.local_participant_video_texture_view)!!)
            }

        }catch (e: java.lang.Exception){
            // A failed build is retried through reconnectTwilio after 500 ms.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    this@TwilioActivity.reconnectTwilio()
                }
            }, 500)

        }
    }

    /**
     * Joins the Twilio room named roomName, after routing audio to a connected Bluetooth headset.
     * Existing local tracks are attached and absent ones left out; accessToken, audioCodec and
     * videoCodec must be set. The room object is kept at once, and participants arrive through
     * roomListener.
     */
    fun connectToRoom(roomName: String) {
        if(isBluetoothHeadsetConnected()){
            configureAudio(2)
        }
        val connectOptionsBuilder = ConnectOptions.Builder(accessToken!!)
                .roomName(roomName)

        if (localAudioTrack != null) {
            connectOptionsBuilder
                    .audioTracks(listOf<LocalAudioTrack>(localAudioTrack!!))
        }

        if (localVideoTrack != null) {
            connectOptionsBuilder.videoTracks(listOf<LocalVideoTrack>(localVideoTrack!!))
        }

        connectOptionsBuilder.preferAudioCodecs(listOf<AudioCodec>(audioCodec!!))

        connectOptionsBuilder.preferVideoCodecs(listOf<VideoCodec>(videoCodec!!))

        connectOptionsBuilder.encodingParameters(getEncodingParameters())

        room = Video.connect(this, connectOptionsBuilder.build(), roomListener())

    }

    /**
     * Resets the video views: clears videoViewMap, re-adds the local view 3 seconds later, and
     * refills the remote pool. Views are pushed 4, 3, 2, 1, so the first participant pops view 1.
     */
    fun initializeVideoTextureViews() {
        Log.i("initializeVideoTextureViews", "auxInitializeVideoTextureViews -> ${auxInitializeVideoTextureViews}")
        findViewById<VideoView>(R.id.local_participant_video_texture_view)!!.setMirror(false)

        try {
            videoViewMap.clear()
            if (isConnectedMoverioBt35()){

                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        videoViewMap[localParticipant!!] = findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2)!!

                    }
                }, 3000)

            }else{

                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        videoViewMap[localParticipant!!] = findViewById<VideoView>(R.id.local_participant_video_texture_view)!!

                    }
                }, 3000)
            }


        }catch (e: Exception){
            e.printStackTrace()
        }
        // The pool is rebuilt from scratch, so any view still showing a participant is returned to
        // it hidden.
        availableVideoTextureViews.clear()

        findViewById<VideoView>(R.id.remote_participant_video_texture_view4).visibility = View.GONE
        availableVideoTextureViews.push(findViewById<VideoView>(R.id.remote_participant_video_texture_view4))

        findViewById<VideoView>(R.id.remote_participant_video_texture_view3).visibility = View.GONE
        availableVideoTextureViews.push(findViewById<VideoView>(R.id.remote_participant_video_texture_view3))

        findViewById<VideoView>(R.id.remote_participant_video_texture_view2).visibility = View.GONE
        availableVideoTextureViews.push(findViewById<VideoView>(R.id.remote_participant_video_texture_view2))

        findViewById<VideoView>(R.id.remote_participant_video_texture_view1).visibility = View.GONE
        availableVideoTextureViews.push(findViewById<VideoView>(R.id.remote_participant_video_texture_view1))
    }

    /**
     * Records the participant as the latest one, attaches only its first subscribed video track
     * and listens for later track events; tracks not yet subscribed arrive through
     * onVideoTrackSubscribed.
     */
    private fun addRemoteParticipant(remoteParticipant: RemoteParticipant) {
        Log.i("ADDREMOTEPARTICIPANT", "addRemoteParticipant")
        remoteParticipantIdentity = remoteParticipant.getIdentity();
        if (remoteParticipant.remoteVideoTracks.size > 0) {
            for(rtvp in remoteParticipant.remoteVideoTracks){
                if(rtvp.isTrackSubscribed){
                    addRemoteParticipantVideo(remoteParticipant, rtvp.remoteVideoTrack)
                    break
                }
            }
        }
        val identity = remoteParticipant.getIdentity()
        lastEnterUser = getUser(identity)

        remoteParticipant.setListener(remoteParticipantListener())
    }

    /**
     * Looks up a group user by id; returns null when absent or when call or group is missing.
     */
    private fun getUser(idUser: String): User?{
        try{
            for(uu in call!!.group!!.users){
                if(uu.user.get_id() == idUser){
                    return uu.user
                }
            }

        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * Replaces call with the first call in the server's reply; an empty list or other error is
     * logged and leaves call as it was.
     */
    private fun getGroup(){
        val calls = HttpClient.instance(this).create(Services::class.java)!!.getCall(callId!!)
        calls.enqueue(object : Callback<HttpResponse<ArrayList<Call>>> {
            override fun onResponse(call: RetrofitCall<HttpResponse<ArrayList<Call>>>, response: Response<HttpResponse<ArrayList<Call>>>) {
                try {
                    val successResponse = response!!.body() as HttpResponse<ArrayList<Call>>
                    this@TwilioActivity.call = successResponse.getObject()!![0]
                }catch (e: Exception){
                    Log.i("TwilioActivity","Error", e)
                }
            }

            override fun onFailure(call: RetrofitCall<HttpResponse<ArrayList<Call>>>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

    /**
     * Takes a pool view, keeps the track in its tag for removeParticipantVideo, maps the
     * participant to it and renders the track there. An enabled track marks the user as having a
     * camera and, unless they are the master, shows their name label; a disabled one marks them
     * without camera.
     */
    private fun addRemoteParticipantVideo(
        remoteParticipant: RemoteParticipant,
        videoTrack: VideoTrack?) {
        Log.i("ADDREMOTEPARTICIPANT","addRemoteParticipantVideo");
        var view = getAvailableVideoTextureView()
        view.tag = videoTrack

        this.videoViewMap[remoteParticipant] = view

        view.visibility = View.VISIBLE
        videoTrack!!.addRenderer((view as VideoView))
        view.setMirror(false)
        view.setVideoScaleType(VideoScaleType.ASPECT_FIT)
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

            if(master != null && remoteParticipant.identity != master!!.get_id())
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
     * If the master left, this user claims the role. Video is then removed only for the latest
     * added participant and only when its first video publication is subscribed. Errors such as a
     * null master are logged and stop the rest.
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
     * Detaches the renderer using the track kept in the view's tag, unmaps the participant and
     * returns the hidden view to the pool. The participant must already be in videoViewMap.
     */
    private fun removeParticipantVideo(remoteParticipant: RemoteParticipant) {
        var view = videoViewMap[remoteParticipant]!!



        val track = view.tag as VideoTrack
        try {
            track.removeRenderer((view as VideoView))

            view.tag = null
            videoViewMap.remove(remoteParticipant)
            view.visibility = View.GONE
            availableVideoTextureViews.add(view)
        }
        catch (ex :java.lang.Exception)
        {
            ex.printStackTrace()
        }
    }

    /**
     * Room callbacks: connecting fills localParticipant and adds the participants already present,
     * the reconnecting states drive the progress bar, and a disconnect clears room and
     * localParticipant.
     */
    private fun roomListener(): Room.Listener {
        return object : Room.Listener {
            override fun onConnected(room: Room) {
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
                // A joining participant ends any pause for everyone: drawings are cleared and play
                // is requested for the master before the participant is added.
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
                // Every branch removes the participant; while paused, the call is also resumed for
                // everyone. The first branch compares the participant's sid with the master's id.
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

    /**
     * Only video subscription events act; audio, data and publish events are ignored.
     */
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

            /**
             * A late subscription gets a pool view just like a track present at join.
             */
            override fun onVideoTrackSubscribed(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication, rVT: RemoteVideoTrack) {
                addRemoteParticipantVideo(rP, rVT)
            }

            override fun onVideoTrackUnpublished(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication) {
            }

            /**
             * Finds the leaving user's tile, hides their photo, initial and name label, makes the
             * renderer transparent and visible, then frees the view through
             * removeParticipantVideo.
             */
            override fun onVideoTrackUnsubscribed(rP: RemoteParticipant, rVTP: RemoteVideoTrackPublication, rVT: RemoteVideoTrack) {
                for (entry in videoViewMap.entries) {
                    val key: Participant = entry.key
                    val value: View = entry.value
                    var userImage: CircleImageView? = null
                    var userName: Roboto? = null
                    var rlRendererPP: RelativeLayout? = null
                    // Take the last RelativeLayout child of the renderer's parent
                    for (i in (value.parent as RelativeLayout).childCount downTo 0) {

                        if ((value.parent as RelativeLayout).getChildAt(i) is RelativeLayout) {
                            Log.i("childcount", "hijo relative" + i)
                            rlRendererPP = (value.parent as RelativeLayout).getChildAt(i) as RelativeLayout
                            break
                        }
                    }
                    if (rP.identity == key.identity) {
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
                            value.background = (getDrawable(R.color.fui_transparent))
                            value.visibility = View.VISIBLE
                        }
                        rlRendererPP!!.visibility = View.GONE
                    }
                }
                removeParticipantVideo(rP)
            }
        }
    }

    override fun onOpenConection() {}
    override fun onCloseConection() {}
    override fun onChangeBatteryStatus(level: Int, scale: Int, icon: Int) {}
    override fun onAnnotationStarted(message: SignalingMessage<AnnotationMessage>) {
    }

    /**
     * Same lookup as getUser but without the catch, so a missing call or group throws to the
     * caller.
     */
    private fun getUserById(idUser: String): User? {
        for (userGroup in call!!.group!!.users) {
            if (idUser == userGroup.user._id) return userGroup.user
        }
        return null
    }

    /**
     * Sets call audio routing. Every mode records the previous mode, takes transient focus and
     * switches to communication mode; modes 0 and 1 and the default also record and clear
     * microphone mute, mode 0 additionally stops Bluetooth SCO, and mode 2 turns the speaker off
     * and starts SCO later.
     */
    private fun configureAudio(sound_mode: Int) {
        //sound_mode -> 0:speacker, 1:earpiece, 2:bluetooth
        when (sound_mode) {
            0 -> {
                Log.i("configureAudioSoundMode", sound_mode.toString())
                previousAudioMode = audioManager!!.mode
                requestAudioFocus()
                audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
                previousMicrophoneMute = audioManager!!.isMicrophoneMute
                audioManager!!.isMicrophoneMute = false
                // Always disable microphone mute during a WebRTC call.
                audioManager!!.isSpeakerphoneOn = true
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
                // SCO is started 1.5 seconds later, after the mode change below has already run.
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


    /**
     * Asks for transient audio focus for voice: on Android O and later through an
     * AudioFocusRequest with speech attributes and delayed gain allowed, on earlier versions for
     * the voice-call stream. Focus changes are ignored.
     */
    @SuppressLint("WrongConstant")
    private fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { }
                    .build()
            audioManager!!.requestAudioFocus(focusRequest)
        } else {
            audioManager!!.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /**
     * MAX_PARTICIPANTS matches the four remote views pushed into the pool; the request code ties
     * permission results back to the camera and microphone request.
     */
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
