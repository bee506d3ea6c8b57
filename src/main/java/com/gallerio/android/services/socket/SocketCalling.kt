package com.gallerio.android.services.socket

import android.content.Context
import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.activities.TwilioActivity.PauseVideo
import com.gallerio.android.models.AnnotationMessage
import com.gallerio.android.models.DrawMessage
import com.gallerio.android.models.File
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.SignalingMessageFile
import com.gallerio.android.models.User
import com.gallerio.android.models.UserDevice
import com.gallerio.android.models.UserInfoMessage
import com.gallerio.android.models.WebRtcFile
import com.gallerio.android.models.enums.SignalingEvent.*
import com.gallerio.android.models.enums.SocketIOEvents
import com.gallerio.android.models.enums.UserDeviceType
import com.gallerio.android.utils.Utils

import io.socket.client.Socket
import io.socket.emitter.Emitter

import org.json.JSONObject

/**
 * Each listener reads args[0], so every handled event must carry at least one argument. Connecting
 * with callId "abc" opens Utils.host + "socket.io/call/abc".
 */
class SocketCalling {
    private lateinit var currentParallaxUser: User
    private lateinit var context: Context
    private lateinit var annotationsCallback: AnnotationsInterface
    private lateinit var userDevice: UserDevice
    var socket: Socket? = null
    var wifiPreferred = false

    companion object {
        private var shared: SocketCalling? = null
        @get:JvmName("instance") val instance: SocketCalling get() = getInstance()

        fun getInstance(): SocketCalling {
            if (shared == null) {
                shared = SocketCalling()
            }
            // Lazily creates the single shared instance on first use.
            return shared!!
        }

        /**
         * Replaces the shared instance. References taken earlier keep pointing at the old object,
         * with its own socket and callback.
         */
        fun reCreateInstance(): SocketCalling {
            shared = SocketCalling()
            return shared!!
        }
    }

    /**
     * Init the callback interface for annotations class
     * Used as callback from socket when receive socket message for annotations
     */
    fun init(annotationsInterface: AnnotationsInterface, context: Context) {
        // Must run before any event arrives. annotationsCallback is lateinit, so a listener firing
        // before init throws UninitializedPropertyAccessException.
        this.annotationsCallback = annotationsInterface
        this.context = context
    }

    /**
     * Create the socket connection
     * Set the socket listeners
     * And emit the call_signalling_io_user_join after connect
     */
    fun connect(context: Context, currentParallaxUser: User, callId: String) {
        // Get the current user
        this.currentParallaxUser = currentParallaxUser

        // Set the current user device and information
        userDevice = UserDevice(
            currentParallaxUser,
            currentParallaxUser.deviceID,
            Build.MODEL,
            "Android ${Build.VERSION.RELEASE}",
            UserDeviceType.GLASSES,
            false,
            true,
            false
        )

        // Create socket connection
        socket =
            SocketManager.createConnection(context, Utils.host + "socket.io/call/" + callId)

        // Add the various listeners and connect the socket
        socket!!.on(SocketIOEvents.SOCKET_IO_CONNECT.value) {
            // Listeners are attached only after the connect event, so the join and success
            // messages in setUpSocket are emitted once the connection is up.
            setUpSocket()
        }
    }

    /**
     * This method sets the socket listeners
     */
    private fun setUpSocket() {
        // Listeners are added once per socket; a reconnect only joins the call again.
        if (!socket!!.hasListeners(CALL_SIGNALLING_IO_USER_ROLE.value)) {
            // role (joined)
            socket!!.on(CALL_SIGNALLING_IO_USER_ROLE.value, ioOnUserRole())
            // annotation started
            socket!!.on(CALL_SIGNALLING_IO_ANNOTATION_STARTED.value, ioOnAnnotationStart())
            socket!!.on(CALL_SIGNALLING_IO_POINTER_MOVED.value,
                ioOnPointerMoved()
            )
            // annotation end
            socket!!.on(CALL_SIGNALLING_IO_ANNOTATION_ENDED.value, ioOnAnnotationEnded())
            // on new draw
            socket!!.on(CALL_SIGNALLING_IO_NEW_DRAW.value, ioOnDraw())
            // listen for remove last draw message
            socket!!.on(CALL_SIGNALLING_IO_ON_REVERSE_ALL_DRAW.value, ioOnRemoveAllMessage())
            socket!!.on(CALL_SIGNALLING_IO_ON_REVERSE_DRAW.value, ioOnRemoveLastMessage())
            // receive screen shot from master
            socket!!.on(CALL_SIGNALLING_IO_SIDENAV_SCREEN.value, ioOnScreenShotCapture())
            socket!!.on(CALL_SIGNALLING_IO_SHARE_FILE.value, ioOnShareFile())
            socket!!.on(CALL_SIGNALLING_IO_SCREENSHOT.value, ioOnScreenShot())
            // get master play/pause video status
            socket!!.on(CALL_SIGNALLING_IO_MASTER_PLAY_VIDEO.value, ioOnPlayVideo())
            socket!!.on(CALL_SIGNALLING_IO_MASTER_PAUSE_VIDEO.value, ioOnPauseVideo())
            // get master play/pause video status
            socket!!.on(CALL_SIGNALLING_IO_PLAY_VIDEO.value, ioOnPlayVideoMaster())
            socket!!.on(CALL_SIGNALLING_IO_PAUSE_VIDEO.value, ioOnPauseVideoMaster())
            // new socket event to get the orientation of the master
            socket!!.on(CALL_SIGNALLING_IO_ORIENTATION_MASTER.value, ioOnOrientationMaster())
            // zoom listener
            socket!!.on(CALL_SIGNILLING_IO_ZOOM.value, ioOnZoom())
        }

        // join the call
        emitMessage(CALL_SIGNALLING_IO_USER_JOIN.value, SignalingMessage(currentParallaxUser, null, UserInfoMessage(userDevice, true, true)))
        // Sent right after the join, once every listener above is registered, so replies to the
        // join find their handlers. This payload carries MyApplication.user, not the user passed
        // to connect.
        sendSuccessEvent()
    }

    // Receiver when user start draw on Master
    private fun ioOnAnnotationStart(): Emitter.Listener? {
        // The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson builds
        // an AnnotationMessage for the inner payload rather than a map. Socket.IO calls this from
        // its own event thread, so the callback does not run on the main thread.
        return Emitter.Listener { args ->
            val message = Gson().fromJson<SignalingMessage<AnnotationMessage>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<AnnotationMessage>>() {}.type
            )
            annotationsCallback.onAnnotationStarted(message)
        }
    }

    private fun ioOnZoom(): Emitter.Listener? {
        return Emitter.Listener { args ->
            val message = Gson().fromJson<SignalingMessage<String>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<String>>() {}.type
            )
            // Only the inner message string is passed on. The zoom value is not parsed here.
            annotationsCallback.onZoom(message.message)
        }
    }

    // Receiver when Master sends a new draw
    private fun ioOnDraw(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("OnDraw",args[0].toString())
            val message = Gson().fromJson<SignalingMessage<DrawMessage>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<DrawMessage>>() {}.type
            )
            annotationsCallback.onDrawMessage(message)
        }
    }

    // on user remove all draw messages when annotation mode
    private fun ioOnRemoveAllMessage(): Emitter.Listener {
        return Emitter.Listener { args: Array<Any> ->
            Log.i("ioOnRemoveAllMessage",args[0].toString())
            // The payload is only logged. The callback receives no data, because clearing
            // everything needs no arguments.
            annotationsCallback.onRemoveAllDrawMessage()
        }
    }

    // on user remove last draw messages when annotation mode
    private fun ioOnRemoveLastMessage(): Emitter.Listener {
        return Emitter.Listener { args: Array<Any> ->
            Log.i("ioOnRemoveLastMessage",args[0].toString())
            // Same as the remove-all handler: the payload is only logged and the callback takes no
            // arguments.
            annotationsCallback.onRemoveLastDrawMessage()
        }
    }

    // Receiver when user move when Master
    private fun ioOnPointerMoved(): Emitter.Listener? {
        return Emitter.Listener { args ->
            val message = Gson().fromJson<SignalingMessage<AnnotationMessage>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<AnnotationMessage>>() {}.type
            )
            annotationsCallback.onPointerMoved(message)
        }
    }

    // Receiver when user end draw from Master
    private fun ioOnAnnotationEnded(): Emitter.Listener? {
        return Emitter.Listener { args ->
            val message = Gson().fromJson<SignalingMessage<AnnotationMessage>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<AnnotationMessage>>() {}.type
            )
            annotationsCallback.onAnnotationEnded(message)
        }
    }

    // Receiver when master share file
    private fun ioOnShareFile(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("messagei",args[0].toString())
            val message = Gson().fromJson<SignalingMessage<WebRtcFile>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<WebRtcFile>>() {}.type
            )
            annotationsCallback.onShareFile(message)
        }
    }

    // Receiver when master take screen shot
    private fun ioOnScreenShotCapture(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("messagei",args[0].toString())
            // This event is parsed with the SignalingMessageFile wrapper, not SignalingMessage.
            // The payload shape differs from the share-file event.
            val message = Gson().fromJson<SignalingMessageFile<File>>(
                args[0].toString(),
                object : TypeToken<SignalingMessageFile<File>>() {}.type
            )
            annotationsCallback.onScreenShotCapture(message)
        }
    }

    // Receiver when master take screen shot
    private fun ioOnScreenShot(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("screenshot",args[0].toString())
            // The payload is handed over as raw text, with no Gson parsing.
            annotationsCallback.onScreenShot(args[0].toString())
        }
    }

    // Receiver when master pause the video
    private fun ioOnPauseVideo(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("ioOnVideoPause",args[0].toString())
            val message = Gson().fromJson<SignalingMessage<String>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<String>>() {}.type
            )
            // Pairs with ioOnPlayVideo. The MASTER_PLAY/MASTER_PAUSE events carry a String payload
            // and go to onToggleVideo, with false for pause and true for play.
            annotationsCallback.onToggleVideo(message, false)
        }
    }
    // Receiver when master pause the video
    private fun ioOnPauseVideoMaster(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("ioOnVideoPause",args[0].toString())
            val message = Gson().fromJson<SignalingMessage<PauseVideo>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<PauseVideo>>() {}.type
            )
            // The PLAY/PAUSE events carry a PauseVideo payload and go to onToggleVideoMaster
            // instead. Only the isPlay flag differs from ioOnPlayVideoMaster.
            annotationsCallback.onToggleVideoMaster(isPlay = false, message)
        }
    }

    private fun ioOnOrientationMaster(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("ioOnVideoPause",args[0].toString())
            val message = Gson().fromJson<SignalingMessage<String>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<String>>() {}.type
            )
            // Only the inner message string reaches the callback. Interpreting the orientation is
            // up to the implementer.
            annotationsCallback.onOrientationMaster(message.message)
        }
    }

    // Receiver when master play the video
    private fun ioOnPlayVideo(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("ioOnVideoPlay",args[0].toString())
            val message = Gson().fromJson<SignalingMessage<String>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<String>>() {}.type
            )
            annotationsCallback.onToggleVideo(message, true)
        }
    }
    // Receiver when master play the video
    private fun ioOnPlayVideoMaster(): Emitter.Listener? {
        return Emitter.Listener { args ->
            Log.i("ioOnVideoPlay",args[0].toString())
            val message = Gson().fromJson<SignalingMessage<PauseVideo>>(
                args[0].toString(),
                object : TypeToken<SignalingMessage<PauseVideo>>() {}.type
            )
            annotationsCallback.onToggleVideoMaster(isPlay = true, message)
        }
    }

    private fun ioOnUserRole(): Emitter.Listener? {
        return Emitter.Listener { args ->
            try {
                val message = Gson().fromJson<SignalingMessage<User>>(
                    args[0].toString(),
                    object : TypeToken<SignalingMessage<User>>() {}.type
                )
                annotationsCallback.handleNewUserRole(message.message)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("errorrole", "error", e)
            }
        }
    }

    /***
     * Emit event to socket
     */
    fun emitMessage(event: String, args: Any) {
        // When connect has not run yet, the message is dropped with only a log line. Nothing is
        // queued or retried.
        if (socket != null) {
            // The payload is turned into JSON by Gson and then parsed into a JSONObject, so args
            // must serialize to a JSON object. A bare string or number makes the JSONObject
            // constructor throw.
            socket!!.emit(event, JSONObject(Gson().toJson(args)))
        } else {
            Log.d("SocketCalling", "Error: socket has not been initialized!")
        }
    }

    private fun sendSuccessEvent() {
        emitMessage(
            CALL_SIGNALLING_IO_SUCCESS.value, SignalingMessage(
                MyApplication.user, null, "success"
            )
        )
    }

    /**
     * Interface to receive socket messages in annotations class
     */
    interface AnnotationsInterface {
        // Called when annotation started on master
        fun onAnnotationStarted(message: SignalingMessage<AnnotationMessage>)

        // Called when master move on the video
        fun onPointerMoved(message: SignalingMessage<AnnotationMessage>)

        // Called when annotation ended on master
        fun onAnnotationEnded(message: SignalingMessage<AnnotationMessage>)

        // Called when master plays or pauses the video
        fun onToggleVideo(message: SignalingMessage<String>, playVideo: Boolean)

        // Called when play or pause video from master
        fun onToggleVideoMaster(isPlay: Boolean, it: SignalingMessage<PauseVideo>)

        // Called when master changes the zoom
        fun onZoom(zoom: String?)

        // Called when the current user has a new role
        fun handleNewUserRole(it: User)

        // Called when take screen shot capture
        fun onScreenShotCapture(it: SignalingMessageFile<File>)

        // Called when take screen shot
        fun onScreenShot(it: String)

        // Called when share file
        fun onShareFile(it: SignalingMessage<WebRtcFile>)

        // Called when master orientation changes
        fun onOrientationMaster(it: String)

        // remove last user draw message when drawing
        fun onRemoveLastDrawMessage()

        // remove all user draw messages when drawing
        fun onRemoveAllDrawMessage()

        // Called when master sends a draw message
        fun onDrawMessage(it: SignalingMessage<DrawMessage>)


    }
}
