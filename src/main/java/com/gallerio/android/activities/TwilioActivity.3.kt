package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import com.custom.view.CirclePointer
import com.gallerio.android.R
import com.gallerio.android.fragments.ChatVideoFragment
import com.gallerio.android.fragments.FileInCallFragment
import com.gallerio.android.models.AnnotationMessage
import com.gallerio.android.models.Call
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.User
import com.gallerio.android.models.WebRtcFile
import com.gallerio.android.models.WebRtcPointer
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling
import tvi.webrtc.SurfaceViewRenderer

/**
 * Receives call signalling over SocketCalling (video toggles, pointer moves, annotation ends) and
 * hosts the in-call chat and file fragments.
 */
class TwilioActivity :
    BaseActivity(),
    BaseActivity.WifiCallback,
    SocketCalling.AnnotationsInterface,
    ActivityCompat.OnRequestPermissionsResultCallback {

    companion object

    class PauseVideo(var isPause: Boolean = true, var isTrazo: Boolean = false)

    var call: Call? = null
    var currentParallaxUser: User? = null
    private var fileFragment: FileInCallFragment? = null
    private var fragmentChat: ChatVideoFragment? = null
    var master: User? = null
    var savedInstanceState: Bundle? = null
    private var videoViewForPause: SurfaceViewRenderer? = null


    private var listDrawMessages = ArrayList<String>()
    private var pointers = ArrayList<SignalingMessage<AnnotationMessage>>()
    private var indicatorColors: ArrayList<Int> = ArrayList()

    /**
     * Remote pointer positions are rescaled into this 1280x720 space before they are drawn.
     */
    private var deviceWidthForAnnotations = 1280
    private var deviceHeightForAnnotations = 720

    private var compensationPointer = 0f

    private var playVideo: Boolean = false

    /**
     * Socket callbacks may arrive off the main thread, so the view work is posted to the UI
     * thread.
     */
    override fun onToggleVideoMaster(
        isPlay: Boolean,
        message: SignalingMessage<PauseVideo>
    ) {
        this.runOnUiThread(
            ToggleVideoMasterTask(
                this,
                message,
                isPlay
            )
        )
    }


    /**
     * Asks every participant to clear all drawings. currentParallaxUser must be set, or this
     * throws.
     */
    fun deleteAllDraw() {
        SocketCalling.getInstance().emitMessage(
            SignalingEvent.CALL_SIGNALLING_IO_ON_REVERSE_ALL_DRAW.value,
            SignalingMessage<Any>(currentParallaxUser!!, null, null)
        )
    }

    override fun onToggleVideo(message: SignalingMessage<String>, isPlay: Boolean) {

        this.runOnUiThread {

            Log.i("isPlay", isPlay.toString())

            // Play lifts the renderer's FPS reduction and pause freezes it. Both are skipped while
            // videoViewForPause is null.
            playVideo = isPlay

            if (playVideo) {
                videoViewForPause?.disableFpsReduction()
            } else {
                videoViewForPause?.pauseVideo()
            }

            // Only the master's device starts or stops the capture; the other participants just
            // switch the button icon.
            if (master!!._id == currentParallaxUser!!._id)
                toggleCapturingVideo(message)
            else {
                val imgStopVideoBtn = findViewById<ImageView>(R.id.imgStopVideoBtn)
                imgStopVideoBtn.setImageResource(if (playVideo) R.drawable.ic_video else R.drawable.ic_video_off)
            }

            // Drawings are dropped on every toggle, so the canvas is redrawn empty.
            listDrawMessages = ArrayList()
            drawMessage()
        }
    }

    /**
     * Keeps one entry per sender: a known sender's entry is overwritten in place, and a new sender
     * is appended.
     */
    override fun onPointerMoved(message: SignalingMessage<AnnotationMessage>) {
        try {

            var wasFound = false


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

                // Points outside 0..width or 0..height stay in the list but are not drawn.
                if (it.message!!.x > it.message!!.width ||
                    it.message!!.x < 0 ||
                    it.message!!.y > it.message!!.height ||
                    it.message!!.y < 0
                ) {
                } else {


                    // Falls back to the first color when the sender is not in the group. If the
                    // group index exceeds the color list, the inner catch also keeps this
                    // fallback.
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

                    // Converts to a percentage of the sender's frame, then to this space: x=320 of
                    // width 640 is 50%, giving 640 of 1280.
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
                    .move(pointersF.asIterable())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAnnotationEnded(message: SignalingMessage<AnnotationMessage>) {

        // A message with no sender leaves the stored pointers untouched.
        if (message.sender == null)
            return

        val pointersF: ArrayList<WebRtcPointer> = ArrayList()

        try {
            pointers.forEach {


                if (it.sender._id == message.sender._id) {
                    pointers.remove(it)


                    // A zero or negative sender frame size is skipped here.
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

                        // x=500 with zero compensation gives (500*100/1280)*1280/100 = 500.
                        val pointerWebRtc = WebRtcPointer(
                            (((it.message!!.x - compensationPointer) * 100f) / deviceWidthForAnnotations) * deviceWidthForAnnotations / 100f,
                            (((it.message!!.y - compensationPointer) * 100f) / deviceHeightForAnnotations) * deviceHeightForAnnotations / 100f,
                            color,
                            it.sender
                        )
                        pointersF.add(pointerWebRtc)
                    }
                }
                pointersF.forEach { p ->
                    if (it.sender._id == message.sender._id) {
                        pointersF.remove(p)
                    }
                }


                this@TwilioActivity.runOnUiThread {
                    findViewById<CirclePointer>(R.id.circlePointer).move(pointersF.asIterable())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("onAnnotationEndedCatch", Unit.toString())
        }
    }

    private fun initFragments() {

        try {
            // Both fragments set retainInstance, so after recreation they are not built and added
            // a second time.
            if (savedInstanceState == null) {


                fragmentChat = ChatVideoFragment()
                val users = ArrayList<User>()
                // The chat fragment needs only the User of each group entry.
                call!!.group!!.users.forEach {
                    users.add(it.user)
                }
                findViewById<LinearLayout>(R.id.lnrFragmentMessages).visibility =
                    View.VISIBLE
                // The chat panel starts hidden until it is opened.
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

                // Closing the file hides its container and sends a DELETE share, so the other
                // participants drop it too.
                fileFragment!!.setCallback {

                    findViewById<FrameLayout>(R.id.fragment_file).visibility = View.GONE


                    SocketCalling.getInstance().emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_SHARE_FILE.value,
                        SignalingMessage<Any>(
                            currentParallaxUser!!,
                            message = null,
                            file = WebRtcFile(it, "DELETE" ,"" ,currentParallaxUser!!)
                        )
                    )
                }

                // Each page change is broadcast as DOCUMENT_PAGE with the new page number.
                fileFragment!!.setChangePage { page, file ->
                    Log.i("changePage", page.toString())
                    SocketCalling.getInstance().emitMessage(
                        SignalingEvent.CALL_SIGNALLING_IO_SHARE_FILE.value,
                        SignalingMessage<Any>(
                            currentParallaxUser!!,
                            message = null,
                            file = WebRtcFile(file, "DOCUMENT_PAGE", page, currentParallaxUser!!)
                        )
                    )
                }
                supportFragmentManager.beginTransaction().replace(R.id.content_surfaces, fileFragment!!)
                    .commit()

                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.fragment_chat, fragmentChat!!)
                transaction.commit()

            }
        } catch (e: Exception) {
            // A null call, group or chat lands here, and neither fragment is added.
            e.printStackTrace()
        }

    }


}
