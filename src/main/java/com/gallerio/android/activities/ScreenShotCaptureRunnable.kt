/*
 * Shows a screenshot file received over signaling. Glide loads the file's preview into
 * imgScreenShot, and pnlFlash appears. A HideFlashRunnable posted on the main looper hides the
 * panel 8000 ms later.
 */
package com.gallerio.android.activities

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gallerio.android.R
import com.gallerio.android.models.File
import com.gallerio.android.models.SignalingMessageFile
import com.gallerio.android.utils.Utils

class ScreenShotCaptureRunnable(
    val activity: TwilioActivity,
    private val message: SignalingMessageFile<File>
) : Runnable {
    override fun run() {
        // The URL is hostVersion + "file/preview/" + file _id.
        Glide.with(activity)
            .load(Utils.hostVersion + "file/preview/" + message.file._id)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(activity.findViewById<ImageView>(R.id.imgScreenShot))
        activity.findViewById<LinearLayout>(R.id.pnlFlash).visibility = View.VISIBLE
        // Each run posts its own hide, so with runs at 0 s and 5 s the panel is hidden at 8 s
        // while the second image is still meant to show.
        Handler(Looper.getMainLooper()).postDelayed(HideFlashRunnable(this), 8000)
    }

}
