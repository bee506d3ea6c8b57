package com.custom.twilio

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import com.twilio.video.VideoCapturer

/**
 * Video source that copies what the given surface view shows, framerate times a second, at the
 * size the track asks for. PixelCopy needs API 24; below it no frame is taken.
 */
class ViewCapturer(private val view: MySurfaceView) : VideoCapturer {

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * The last frame copied from the view, or null before the first one.
     */
    @Volatile
    var lastFrame: Bitmap? = null
        private set

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        stopCapture()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || width <= 0 || height <= 0) return
        val captureThread = HandlerThread("ViewCapturer").apply { start() }
        val captureHandler = Handler(captureThread.looper)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val interval = 1000L / framerate.coerceAtLeast(1)
        thread = captureThread
        handler = captureHandler

        captureHandler.post(object : Runnable {
            override fun run() {
                if (handler !== captureHandler) return
                if (view.holder.surface?.isValid == true && view.width > 0 && view.height > 0) {
                    try {
                        PixelCopy.request(view, bitmap, { result ->
                            if (result == PixelCopy.SUCCESS) lastFrame = bitmap
                        }, captureHandler)
                    } catch (e: IllegalArgumentException) {
                        // The surface was released between the check and the copy.
                    }
                }
                captureHandler.postDelayed(this, interval)
            }
        })
    }

    override fun stopCapture() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        thread?.quitSafely()
        thread = null
    }

    override fun isScreencast(): Boolean {
        return true
    }
}
