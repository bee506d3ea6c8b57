package com.gallerio.android.activities

import android.graphics.BitmapFactory
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import com.custom.twilio.MySurfaceView
import com.custom.twilio.ViewCapturer
import com.epson.moverio.hardware.camera.CameraDevice
import com.epson.moverio.hardware.camera.CameraManager
import com.epson.moverio.hardware.camera.CameraProperty
import com.epson.moverio.hardware.camera.CaptureStateCallback
import com.epson.moverio.util.PermissionHelper
import com.gallerio.android.R
import com.gallerio.android.models.Call
import com.gallerio.android.models.User
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalling
import com.gallerio.android.services.web.Services
import com.twilio.video.AudioCodec
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.Participant
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.Video
import com.twilio.video.VideoCodec
import com.twilio.video.VideoConstraints
import com.twilio.video.VideoView
import java.util.HashMap
import java.util.Stack
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Call as Call2

class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback, SocketCalling.AnnotationsInterface, ActivityCompat.OnRequestPermissionsResultCallback{
    companion object

    private var localAudioTrack: LocalAudioTrack? = null
    var localVideoTrack: LocalVideoTrack? = null

    private var room: Room? = null
    var localParticipant: LocalParticipant? = null

    /**
     * Remote video views still free for a participant. They are refilled on each
     * initializeVideoTextureViews call, with view 1 on top.
     */
    private val availableVideoTextureViews = Stack<View>()
    val videoViewMap = HashMap<Participant, View>()
    private lateinit var videoConstraints: VideoConstraints

    private var auxInitializeVideoTextureViews = 1

    private var remoteParticipantIdentity: String? = null

    private var screenCamera: java.io.File? = null
    private var screenCameraStatus: Int? = null

    private var cameraCapturerCompat: CameraCapturer? = null

    private var mCameraDevice: CameraDevice? = null
    private var mCameraManager: CameraManager? = null
    private var mCaptureStateCallback: CaptureStateCallback? = null
    private var mPermissionHelper: PermissionHelper? = null

    var accessToken: String? = null

    var callId: String? = null
    var call: Call? = null

    var lastEnterUser: User? = null

    private var videoCodec: VideoCodec? = null
    private var audioCodec: AudioCodec? = null

    private fun openCameraBt35() {
        try {
            mCaptureStateCallback = object : CaptureStateCallback{
                override fun onPreviewStarted() {}

                override fun onPreviewStopped() {}

                override fun onCaptureStarted() {
                    // Preview is started again once capture begins; startCaptureMoverio also calls
                    // startPreview directly.
                    mCameraDevice!!.startPreview()
                }

                override fun onCaptureStopped() {}

                override fun onRecordStarted() {}

                override fun onRecordStopped() {}

                override fun onPictureCompleted() {
                    // The saved picture is decoded and uploaded only when the status is 0. A null
                    // status, any other value, or a file that fails to decode does nothing.
                    if(screenCameraStatus != null){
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

            // A device left open by an earlier call is closed before a new one is opened, so
            // repeated calls keep one device.
            if(mCameraDevice != null){
                mCameraManager!!.close(mCameraDevice)
            }

            Log.i("camarasepson", "cameramanager => "+ mCameraManager)
            Log.i("camarasepson", "mPermissionHelper => "+ mPermissionHelper)
            Log.i("camarasepson", "mCameraDevice => "+ mCameraDevice)
            Log.i("camarasepson", "mCaptureStateCallback => "+ mCaptureStateCallback)

            Log.i("camarasepson", "local_participant_video_texture_view_2.holder => "+ findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2).holder)
            // The preview goes to this surface view's holder, which is the same view ViewCapturer
            // captures.
            mCameraDevice = mCameraManager!!.open(mCaptureStateCallback, null, findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2).holder)
            startCaptureMoverio()


        }catch (e: java.lang.Exception){
            e.printStackTrace()
        }
    }

    var widthProperty: Int = 0
    var heightProperty: Int = 0
    var fpsProperty: Int = 0

    /**
     * Uses widthProperty, heightProperty and fpsProperty as they are, so they must be set before
     * the camera opens. All three start at 0.
     */
    private fun startCaptureMoverio(){
        try{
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

    private fun createLocalVideo() {
        try {
            // The track is cleared first, so if creation fails it stays null and connectToRoom
            // joins without a video track.
            localVideoTrack = null

            if (isConnectedMoverioBt35()){
                // The Moverio camera draws into the surface view, which is then captured as the local track
                cameraCapturerCompat!!.stopCapture();
                (findViewById<MySurfaceView>(R.id.local_participant_video_texture_view_2).parent as RelativeLayout).visibility = View.VISIBLE
                (findViewById<VideoView>(R.id.local_participant_video_texture_view).parent as RelativeLayout).visibility = View.GONE

                // The Moverio camera must be opened before the capturer is built, because
                // ViewCapturer reads frames from the surface view the camera draws into.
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
            // When track creation fails, the whole connection is retried through reconnectTwilio
            // after 500 ms, not right away.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    this@TwilioActivity.reconnectTwilio()
                }
            }, 500)

        }
    }

    fun connectToRoom(roomName: String) {
        if(isBluetoothHeadsetConnected()){
            configureAudio(2)
        }
        val connectOptionsBuilder = ConnectOptions.Builder(accessToken!!)
                .roomName(roomName)

        // Each track is offered only if it exists, so the room can be joined with audio only,
        // video only, or neither.
        if (localAudioTrack != null) {
            connectOptionsBuilder
                    .audioTracks(listOf<LocalAudioTrack>(localAudioTrack!!))
        }

        if (localVideoTrack != null) {
            connectOptionsBuilder.videoTracks(listOf<LocalVideoTrack>(localVideoTrack!!))
        }

        // audioCodec and videoCodec must be set before connecting. The !! throws if either is
        // null.
        connectOptionsBuilder.preferAudioCodecs(listOf<AudioCodec>(audioCodec!!))

        connectOptionsBuilder.preferVideoCodecs(listOf<VideoCodec>(videoCodec!!))

        connectOptionsBuilder.encodingParameters(getEncodingParameters())

        room = Video.connect(this, connectOptionsBuilder.build(), roomListener())

    }

    fun initializeVideoTextureViews() {
        Log.i("initializeVideoTextureViews", "auxInitializeVideoTextureViews -> ${auxInitializeVideoTextureViews}")
        findViewById<VideoView>(R.id.local_participant_video_texture_view)!!.setMirror(false)

        try {
            videoViewMap.clear()
            if (isConnectedMoverioBt35()){

                // This runs 3000 ms after the call and outside the surrounding try. Until then
                // videoViewMap, cleared just above, has no entry for the local participant.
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
        availableVideoTextureViews.clear()

        findViewById<VideoView>(R.id.remote_participant_video_texture_view4).visibility = View.GONE
        availableVideoTextureViews.push(findViewById<VideoView>(R.id.remote_participant_video_texture_view4))

        findViewById<VideoView>(R.id.remote_participant_video_texture_view3).visibility = View.GONE
        availableVideoTextureViews.push(findViewById<VideoView>(R.id.remote_participant_video_texture_view3))

        findViewById<VideoView>(R.id.remote_participant_video_texture_view2).visibility = View.GONE
        availableVideoTextureViews.push(findViewById<VideoView>(R.id.remote_participant_video_texture_view2))

        findViewById<VideoView>(R.id.remote_participant_video_texture_view1).visibility = View.GONE
        // The views are pushed in order 4, 3, 2, 1, so view 1 sits on top of the stack and is
        // handed out first.
        availableVideoTextureViews.push(findViewById<VideoView>(R.id.remote_participant_video_texture_view1))
    }

    private fun addRemoteParticipant(remoteParticipant: RemoteParticipant) {
        Log.i("ADDREMOTEPARTICIPANT", "addRemoteParticipant")
        remoteParticipantIdentity = remoteParticipant.getIdentity();
        // Only the first subscribed video track is shown. Any later tracks from the same
        // participant get no view here.
        if (remoteParticipant.remoteVideoTracks.size > 0) {
            for(rtvp in remoteParticipant.remoteVideoTracks){
                if(rtvp.isTrackSubscribed){
                    addRemoteParticipantVideo(remoteParticipant, rtvp.remoteVideoTrack)
                    break
                }
            }
        }
        val identity = remoteParticipant.getIdentity()
        // This is null when the call or its group is not loaded yet, or when the identity matches
        // no group member.
        lastEnterUser = getUser(identity)

        remoteParticipant.setListener(remoteParticipantListener())
    }

    /**
     * Errors from a missing call or group are caught here, so callers only ever see null, never an
     * exception.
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

    private fun getGroup(){
        // The request is asynchronous, so call is filled in later and may still be null right
        // after this returns.
        val calls = HttpClient.instance(this).create(Services::class.java)!!.getCall(callId!!)
        calls.enqueue(object : Callback<HttpResponse<ArrayList<Call>>> {
            override fun onResponse(call: Call2<HttpResponse<ArrayList<Call>>>, response: Response<HttpResponse<ArrayList<Call>>>) {
                try {
                    val successResponse = response!!.body() as HttpResponse<ArrayList<Call>>
                    // Only the first call in the response is kept. A null body or an empty list
                    // throws here, gets logged, and leaves call unchanged.
                    this@TwilioActivity.call = successResponse.getObject()!![0]
                }catch (e: Exception){
                    Log.i("TwilioActivity","Error", e)
                }
            }

            override fun onFailure(call: Call2<HttpResponse<ArrayList<Call>>>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

}
