package com.gallerio.android.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.custom.twilio.MySurfaceView
import com.epson.moverio.hardware.camera.CameraDevice
import com.epson.moverio.hardware.camera.CameraManager
import com.epson.moverio.util.PermissionHelper
import com.google.gson.JsonObject
import com.gallerio.android.R
import com.gallerio.android.models.Call
import com.gallerio.android.models.Participants
import com.gallerio.android.models.User
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.socket.SocketCalling
import com.gallerio.android.services.web.Services
import com.twilio.video.AudioCodec
import com.twilio.video.CameraCapturer
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.OpusCodec
import com.twilio.video.Participant
import com.twilio.video.Room
import com.twilio.video.VideoCodec
import com.twilio.video.Vp8Codec
import java.text.SimpleDateFormat
import java.util.Date
import retrofit2.Callback
import retrofit2.Response
import tvi.webrtc.SurfaceViewRenderer

class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback, SocketCalling.AnnotationsInterface, ActivityCompat.OnRequestPermissionsResultCallback {

    companion object

    var call: Call? = null
    var callId: String? = null
    var currentParallaxUser: User? = null
    private var disconnectedFromOnDestroy: Boolean = false
    private var localAudioTrack: LocalAudioTrack? = null
    var localParticipant: LocalParticipant? = null
    var localVideoTrack: LocalVideoTrack? = null
    private var mCameraDevice: CameraDevice? = null
    private var mCameraManager: CameraManager? = null
    var master: User? = null
    private var room: Room? = null
    private var screenCameraStatus: Int? = null

    private var widthProperty : Int = 0
    private var heightProperty : Int = 0

    private var masterRelativeLayout: RelativeLayout? = null
    private var videoViewForPause: SurfaceViewRenderer? = null

    var heightFromMaximizeLayout = 0
    var widthFromMaximizeLayout = 0

    internal fun maximizeLayoutGlasses(relativeLayout : RelativeLayout) {
        val display: Display = windowManager.defaultDisplay
        widthProperty = display.width
        heightProperty = display.height

        var height = heightProperty
        var width = widthProperty

        // Viewers other than the master fit a 16:9 area into the display; the master only changes
        // height, and only in portrait.
        if (this.master!!.get_id() != this.currentParallaxUser!!.get_id()) {
            if ((widthProperty / heightProperty) <= 1) {
                // Height follows 16:9 from the width, e.g. 1280 wide gives 720.
                height = widthProperty * 9 / 16
            } else {
                // Width follows 16:9 from the height, e.g. 720 high gives 1280.
                width = heightProperty * 16 / 9
            }
        } else {
            if(orientation == "port"){
                // Portrait master gets a 9:16 area, e.g. 720 wide gives 1280 high.
                height = widthProperty * 16 / 9
            }
        }

        val params = RelativeLayout.LayoutParams(1280, 720)

        // The computed size is kept here, while the views below all take the same fixed params so
        // the drawing layers stay on top of the video.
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

        // The last entry whose identity matches the master becomes the view used for pause.
        for ((k, v) in videoViewMap.entries) {
            if (k.identity == master!!.get_id()) {
                videoViewForPause = v as MySurfaceView
            }
        }
    }

    override fun onOrientationMaster(orientation: String) {
        // The orientation change and relayout run on the UI thread.
        runOnUiThread {
            this.orientation = orientation
            orderLayouts()
        }
    }

    internal fun reconnectTwilio() {
        try{
            if (localVideoTrack != null) {
                if (localParticipant != null) {
                    // Unpublished before release so the participant never holds a released track.
                    localParticipant!!.unpublishTrack(localVideoTrack!!)
                }
                localVideoTrack!!.release()
                localVideoTrack = null
            }
            createLocalVideo()
            // A null participant throws here and is only logged, leaving the new track
            // unpublished.
            localParticipant!!.publishTrack(this.localVideoTrack!!)
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    internal fun countTime() {
        val s = Handler(Looper.getMainLooper())
        // Runs CountTimeRunnable once, one second from now, on the main thread.
        s.postDelayed(CountTimeRunnable(this), 1000)
    }

    private fun minimizeLayoutPortrait(relativeLayout: RelativeLayout, position: Int){
        val params2 = RelativeLayout.LayoutParams(convertDpToPx(149f), convertDpToPx(84f))
        // Top margin is 70dp plus 94dp per slot (84dp tile plus 10dp gap), so slot 0 sits at 70dp
        // and slot 1 at 164dp, stacked down the right edge.
        params2.setMargins(0,convertDpToPx(10f + (84 * position).toFloat() + (10 * position).toFloat() + 60f),convertDpToPx(10f),0)
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        relativeLayout.layoutParams = params2
        relativeLayout.visibility = View.VISIBLE
        relativeLayout.bringToFront()
    }

    private fun minimizeLayoutLandscape(relativeLayout: RelativeLayout, position: Int){
        val params2 = RelativeLayout.LayoutParams(convertDpToPx(149f), convertDpToPx(84f))
        // Left margin is 70dp plus 159dp per slot (149dp tile plus 10dp gap), so slot 2 starts at
        // 388dp.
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
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.msg_hang_up))
            .setMessage(getString(R.string.msg_hang_up_confirmation))
            .setPositiveButton(R.string.yes_option_end_call_message_dialog) { _, _ ->  hangUp() }
            .setNegativeButton("No") { _, _ -> fullScreen() }
            .setOnDismissListener { fullScreen() }
            .show()
    }

    private fun hangUp() {
        try{
            //get retrofit
            val mServices : Services = HttpClient.instance(this).create(Services::class.java)!!
            //do call request
            mServices.finishCall(callId!!, Participants(room!!.remoteParticipants.size)).enqueue(object  : Callback<JsonObject>{
                override fun onFailure(call: retrofit2.Call<JsonObject>?, t: Throwable?) {
                    t!!.printStackTrace()
                }

                override fun onResponse(call: retrofit2.Call<JsonObject>?, response: Response<JsonObject>?) {
                    // Teardown runs only after the server answers; on failure the room and tracks
                    // stay as they are.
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
                    }

                    //go to finish call activity
                    val intent = Intent(this@TwilioActivity, FinishCallActivity::class.java)
                    intent.putExtra("callId", callId)
                    startActivity(intent)
                    // Finishing after the start keeps Back from returning to the ended call.
                    finish()

                }

            })

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private var mPermissionHelper: PermissionHelper? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mPermissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 5 is the request code passed in requestPermissionForCameraAndMicrophone.
        if (requestCode == 5) {
            // Folds to false once any entry is denied; an empty result array yields true.
            val granted = grantResults.fold(true) { acc, i ->
                acc && (i == PackageManager.PERMISSION_GRANTED)
            }

            if(!granted) {
                Toast.makeText(this, "Permisos necesarios", Toast.LENGTH_LONG).show()
            }
        }
    }

    private var audioCodec: AudioCodec? = null
    private var videoCodec: VideoCodec? = null

    private fun getAudioCodec(): AudioCodec {
        return OpusCodec()
    }

    private fun getVideoCodec(): VideoCodec {
        return Vp8Codec()
    }

    private var cameraCapturerCompat: CameraCapturer? = null

    private fun captureScreenShot(){

        // Without the Moverio device the Twilio capturer takes the picture; with it, the Moverio
        // camera writes to a file.
        if (!isConnectedMoverioBt35()) {
            cameraCapturerCompat!!.takePicture(photographer)
        } else {
            // The name has second resolution, so two shots in one second share a file name.
            val picFilename = "image_" + SimpleDateFormat("yyyyMMddHHmmss")
                    .format(Date(System.currentTimeMillis())) + ".jpg"
            screenCamera = java.io.File(
                    Environment.getExternalStorageDirectory().absolutePath,
                    picFilename)

            screenCameraStatus = mCameraDevice!!.takePicture(this.screenCamera)

        }
    }

    val videoViewMap = hashMapOf<Participant, View>()
    private var orientation : String? = null

    private var screenCamera: java.io.File? = null
    private var loading: Boolean = false

    private val photographer = Photographer(this@TwilioActivity)

    override fun onResume() {
        super.onResume()
        if(!loading){
            SocketCalling.getInstance().init(this, this)
            // The null check keeps a resume from creating tracks and joining again once a video
            // track exists.
            if (localVideoTrack == null && checkPermissionForCameraAndMicrophone()) {
                createAudioAndVideoTracks()
                joinCall()
            }
            audioCodec = getAudioCodec()
            videoCodec = getVideoCodec()
            if(room != null){
                // The progress bar shows only while the room is reconnecting.
                findViewById<ProgressBar>(R.id.reconnecting_progress_bar)!!.visibility = if (room!!.state != Room.State.RECONNECTING)
                    View.GONE
                else
                    View.VISIBLE
            }
        }
    }

    override fun onDestroy() {

        // A null callId or room is caught here, so the disconnect and release below still run.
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
        // Tracks are released before the superclass teardown.
        super.onDestroy()
    }

    private fun checkPermissionForCameraAndMicrophone(): Boolean {
        val resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        return resultCamera == PackageManager.PERMISSION_GRANTED && resultMic == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissionForCameraAndMicrophone() {
        // When a rationale is due only a toast is shown and no request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            //toast
            Toast.makeText(this, "Permisos necesarios", Toast.LENGTH_LONG).show()
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    5)
        }
    }

    /*
   * Create local media
   */
    internal fun createAudioAndVideoTracks() {
        // Share your microphone
        localAudioTrack = LocalAudioTrack.create(this, true, "mic")

        // Get a CameraCapturer object
        cameraCapturerCompat = CameraCapturer(this, getAvailableCameraSource())

        // Share your camera with a localVideoTrack
        createLocalVideo()
    }

}
