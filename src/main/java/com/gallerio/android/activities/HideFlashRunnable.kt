/*
 * Hides pnlFlash on the activity of the given ScreenShotCaptureRunnable, which posts this 8000 ms
 * after showing that panel.
 */
package com.gallerio.android.activities

import android.view.View
import android.widget.LinearLayout
import com.gallerio.android.R

class HideFlashRunnable(
    private val screenShot: ScreenShotCaptureRunnable
) : Runnable {
    override fun run() {
        screenShot.activity.findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.GONE
    }

}
