/*
 * Camera-parameter function that sets the zoom index to 8 when invoked.
 */
package com.gallerio.android.activities

import android.hardware.Camera

internal object ZoomLevel8 : (Camera.Parameters) -> Unit {
    override fun invoke(parameter: Camera.Parameters) {
        parameter.setZoom(8)
    }
}
