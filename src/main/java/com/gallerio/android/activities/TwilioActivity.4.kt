package com.gallerio.android.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGImageView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.dialogs.DialogProgress
import com.gallerio.android.models.Call
import com.gallerio.android.models.File
import com.gallerio.android.models.SignalingMessageFile
import com.gallerio.android.models.User
import com.gallerio.android.models.WebRtcFileScreen
import com.gallerio.android.models.WebRtcFiles
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalling
import com.gallerio.android.services.web.CallService
import com.gallerio.android.services.web.Services
import com.twilio.video.VideoScaleType
import com.twilio.video.VideoView

import java.io.ByteArrayOutputStream
import kotlin.math.ceil

import retrofit2.Callback
import retrofit2.Response
import tvi.webrtc.voiceengine.WebRtcAudioManager
import tvi.webrtc.voiceengine.WebRtcAudioUtils

class TwilioActivity : BaseActivity(), BaseActivity.WifiCallback,
    SocketCalling.AnnotationsInterface,
    ActivityCompat.OnRequestPermissionsResultCallback {
    var currentParallaxUser: User? = null
    var call: Call? = null
    var callId: String? = null
    var master: User? = null
    private var audioManager: AudioManager? = null
    private var preferences: SharedPreferences? = null
    private var callService: CallService? = null
    private var fileShared: File? = null

    private var loading = false
    private var listDrawMessages: ArrayList<String> = ArrayList<String>()
    private var viewBox = "0 0 1280 720"

    private val indicatorColors = ArrayList<Int>()
    private val displayMetrics = DisplayMetrics()
    private var widthProperty = 0
    private var heightProperty = 0
    private var userScreenShot:User? = null

    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        // The callbacks are registered before the base class's onCreate runs.
        setCallback(this, this)
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Marks the device as blacklisted for OpenSL ES unless it already is, so WebRTC audio
        // avoids OpenSL ES on every device.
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

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_twilio)
        overridePendingTransition(0, 0)
        // While loading is true, onWifiConnected and onWifiDisconnected ignore network changes, so
        // a Wi-Fi event during setup cannot start a socket connection before callId and call are
        // read.
        loading = true
        // runOnUiThread runs the block at once when called on the main thread, as it is here, so
        // setup finishes before onCreate returns and loading is false again by then.
        runOnUiThread {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            widthProperty = displayMetrics.widthPixels
            heightProperty = displayMetrics.heightPixels
            preferences = PreferenceManager.getDefaultSharedPreferences(this)
            // The hardware volume keys control the voice-call stream while this activity is in
            // front.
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
            // the later call!! in connectSocket or shareFile throws.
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
            indicatorColors.add(R.color.indicator_3698D1)
            indicatorColors.add(R.color.indicator_A670FA)
            indicatorColors.add(R.color.indicator_F58823)
            indicatorColors.add(R.color.indicator_2ED87A)
            indicatorColors.add(R.color.indicator_F8D81C)

            fullScreen()

            /*
         * Request required permissions
         */if (!checkPermissionForCameraAndMicrophone()) {
                requestPermissionForCameraAndMicrophone()
            }

            initViews()
            setSavedInstanceState(savedInstanceState)

            initFragments()
            loading = false
        }

        Handler().postDelayed(
            { },
            8000
        )
    }

    fun joinCall() {
        callService!!.joinCall(callId!!).enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: retrofit2.Call<JsonObject>, t: Throwable) {
                t.printStackTrace()
            }

            // Retrofit calls onResponse for any HTTP status, including errors, so the socket
            // connects after every reply. On a network failure the call is only logged and never
            // retried.
            override fun onResponse(call: retrofit2.Call<JsonObject>, response: Response<JsonObject>) {
                connectSocket()
            }
        })
    }

    internal fun changeMasterHandler() {
        // Assigns the current user as master only when no master is set yet.
        if (master == null) changeMaster(MyApplication.user)
    }

    private fun connectSocket() {
        try {
            SocketCalling.instance.connect(
                this, currentParallaxUser!!,
                call!!._id!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Checks again after 1000 ms and calls connectSocket again until the socket reports
        // connected, with no retry limit. Only then does it join the room for callId.
        Handler(Looper.getMainLooper()).postDelayed({
            if (SocketCalling.instance.socket != null && SocketCalling.instance.socket!!.connected()) connectToRoom(
                callId!!
            ) else connectSocket()
        }, 1000)
    }

    override fun onWifiConnected() {
        if (!loading) {
            // Acts only when the preference actually flips, so repeated connect events do not
            // reconnect twice.
            if (!SocketCalling.instance.wifiPreferred) {
                //se conectar no wifi e não estiver na escolha de rede apenas reconectar na sala
                // se tem socket conecta na sala, senão recadastra usuário e conecta na sala

                SocketCalling.instance.setWifiPreferred(true)
                // If there is no live socket, the user is registered again through connectSocket.
                // Otherwise only the room is rejoined.
                if (SocketCalling.instance.socket == null || !SocketCalling.instance.socket!!.connected()) connectSocket() else connectToRoom(
                    callId!!
                )
            }
        }
    }

    override fun onWifiDisconnected() {
        if (!loading) {
            if (SocketCalling.instance.wifiPreferred) {
                SocketCalling.instance.setWifiPreferred(false)
                if (SocketCalling.instance.socket == null || !SocketCalling.instance.socket!!
                        .connected()
                ) connectSocket() else connectToRoom(callId!!)
            }
        }
    }

    override fun onWifiChanged() {}

    private fun drawMessage() {
        val svgImageView: SVGImageView =
            findViewById<View>(R.id.svg_image) as SVGImageView
        svgImageView.clearAnimation()
        // The viewBox is reset to match the 1280x720 width and height, so shape coordinates map
        // one to one onto the document.
        viewBox = "0 0 1280 720"
        var shapes = ""
        // Shapes are joined in list order, so later entries are drawn over earlier ones. An empty
        // list gives an empty but valid SVG.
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
            if (svg.getDocumentWidth() != -1f) {
                // The size comes from the fixed width and height: 1280 x 720 x 4 bytes is about
                // 3.7 MB per redraw.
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
        val baos = ByteArrayOutputStream()
        // Base64.DEFAULT inserts a line break every 76 characters, and the encoded text is about
        // 4/3 the size of the JPEG.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val service = HttpClient.instance(this)
            .create(Services::class.java)
        // userScreenShot must be set before this runs. Its _id names the target folder.
        val screenShotFolderID: String = userScreenShot!!._id!!
        service.uploadBase64(
            screenShotFolderID,
            Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        )
            .enqueue(object : Callback<HttpResponse<WebRtcFileScreen?>?> {
                override fun onFailure(call: retrofit2.Call<HttpResponse<WebRtcFileScreen?>?>, t: Throwable) {
                    findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.GONE
                    t.printStackTrace()
                }

                override fun onResponse(
                    call: retrofit2.Call<HttpResponse<WebRtcFileScreen?>?>,
                    response: Response<HttpResponse<WebRtcFileScreen?>?>
                ) {
                    try {
                        // A non-2xx reply has a null body, so the cast or the !! throws. The error
                        // is only logged, nothing is shared, and the flash panel is left as it
                        // was.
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
        Log.i("ScreenShotEvent", "setScreenShotSocket")

        findViewById<ImageView>(R.id.imgScreenShot).setImageBitmap(bitmap)
        findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.VISIBLE

        // The flash panel hides itself after 8 s. Upload or share failures hide it at once.
        Handler(Looper.getMainLooper()).postDelayed(  {
            findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.GONE
        },8000 )
    }

    private fun shareFile(bitmap: Bitmap, file: WebRtcFileScreen) {
        val filesTosend : ArrayList<WebRtcFileScreen> =ArrayList<WebRtcFileScreen>()
        // Keeps a File copy of the uploaded screenshot's fields in fileShared.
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
                    // The preview appears and the socket event is sent only after shareFile gets
                    // an HTTP reply. The event carries userScreenShot and the uploaded file.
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
        // The view is made visible before animating so the slide and fade can be seen. It returns
        // to translationY 0 from wherever hideMenu left it.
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
        // Slides the view down by its own height while fading out over 300 ms. It is set to GONE
        // only at the end, so it stays laid out during the animation.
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

}
