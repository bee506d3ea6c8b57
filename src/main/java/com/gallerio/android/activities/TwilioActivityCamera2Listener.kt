/*
 * Only logs the camera capturer's callbacks under the TwilioActivity tag: the first frame, camera
 * switches with the new id, and errors at error level. It keeps no state.
 */
package com.gallerio.android.activities

import android.util.Log

import com.twilio.video.Camera2Capturer

class TwilioActivityCamera2Listener : Camera2Capturer.Listener {
    override fun onFirstFrameAvailable() {
        Log.i("TwilioActivity", "onFirstFrameAvailable")
    }

    override fun onCameraSwitched(newCameraId: String) {
        Log.i("TwilioActivity", "onCameraSwitched: newCameraId = $newCameraId")
    }

    override fun onError(camera2CapturerException: Camera2Capturer.Exception) {
        Log.e("TwilioActivity", camera2CapturerException.toString())
    }
}
