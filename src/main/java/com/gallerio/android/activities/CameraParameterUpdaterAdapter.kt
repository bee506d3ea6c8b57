/*
 * Adapts a plain Kotlin function on camera parameters to Twilio's CameraParameterUpdater, so apply
 * just forwards the parameters to it.
 */
package com.gallerio.android.activities

import android.hardware.Camera

import com.twilio.video.CameraParameterUpdater

internal class CameraParameterUpdaterAdapter(private val function: (Camera.Parameters) -> Unit) : CameraParameterUpdater {
    override fun apply(parameters: Camera.Parameters) {
        function(parameters)
    }
}
