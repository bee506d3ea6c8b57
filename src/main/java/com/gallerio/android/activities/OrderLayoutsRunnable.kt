/*
 * Rearranges the call's video tiles around the current master participant. When a master is set,
 * the master's video view is pushed down in Z-order and maximized, and each other participant's
 * view becomes a media overlay placed as a minimized tile at successive indexes. Which view class
 * gets the cast depends on isConnectedMoverioBt35 and on whether the view belongs to the local
 * user. For participants flagged in usersWithoutCamera, the same layering and layout steps are
 * repeated 500 ms later on the UI thread. Then the master's first name and photo are shown, and
 * orderLayoutsHorizontal runs whether or not a master exists.
 */
package com.gallerio.android.activities

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.custom.twilio.MySurfaceView
import com.gallerio.android.R
import com.twilio.video.VideoView

import de.hdodenhof.circleimageview.CircleImageView

class OrderLayoutsRunnable internal constructor(val activity: TwilioActivity) : Runnable {

    override fun run() {
        Log.i("ADDREMOTEPARTICIPANT", "orderLayouts")
        if (activity.master != null) {
            // Shows the change-master control only when the local user is the master;
            // currentParallaxUser must be non-null here or the !! throws.
            activity.findViewById<TextView>(R.id.imgChangeMaster).visibility = if (activity.master!!.get_id() == activity.currentParallaxUser!!.get_id()) View.VISIBLE else View.GONE


            // Index of the next minimized tile: the first non-master view gets 0, the second 1,
            // and so on, while the master never advances it.
            var f = 0
            activity.videoViewMap.forEach { (key, view) ->

                // last RelativeLayout among the children of the video view's container
                var viewSelected: RelativeLayout? = null
                // The scan starts at childCount, one past the last index, where getChildAt returns
                // null and the is-check fails. If no RelativeLayout child exists, viewSelected
                // stays null and the later !! uses throw.
                for (i in (view.parent as RelativeLayout).childCount downTo 0) {
                    if ((view.parent as RelativeLayout).getChildAt(i) is RelativeLayout) {
                        viewSelected = (view.parent as RelativeLayout).getChildAt(i) as RelativeLayout
                        break
                    }
                }
                if (key.identity == activity.master!!.get_id()) {
                    // usersWithoutCamera maps participant identity to a flag, and only an entry
                    // for this identity with value true takes this branch.
                    for ((key1, value) in activity.usersWithoutCamera) {
                        if (key1 == key.identity && value) {
                            view.visibility = View.INVISIBLE

                            // Handler() binds to the calling thread's Looper, so this must run on
                            // a thread that has one.
                            Handler().postDelayed({
                                activity.runOnUiThread {
                                    if (!activity.isConnectedMoverioBt35) {
                                        val vv = view as VideoView
                                        vv.applyZOrder(false)

                                        vv.setZOrderOnTop(false)
                                        activity.maximizeLayout(vv.parent as RelativeLayout)
                                    } else {
                                        if (activity.currentParallaxUser!!.get_id() == activity.master!!.get_id()) {
                                            val vv = view as MySurfaceView
                                            vv.setZOrderMediaOverlay(false)

                                            vv.setZOrderOnTop(false)
                                            activity.maximizeLayoutGlasses(vv.parent as RelativeLayout)
                                        } else {
                                            val vv = view as VideoView
                                            vv.applyZOrder(false)

                                            vv.setZOrderOnTop(false)
                                            activity.maximizeLayout(vv.parent as RelativeLayout)
                                        }
                                    }
                                }
                            }, 500)


                        }
                    }
                    // With Moverio glasses connected, the local master's view is a MySurfaceView;
                    // every other case casts to VideoView, and a mismatched cast throws
                    // ClassCastException.
                    if (!activity.isConnectedMoverioBt35) {
                        val vv = view as VideoView
                        vv.applyZOrder(false)

                        vv.setZOrderOnTop(false)
                        activity.maximizeLayout(vv.parent as RelativeLayout)
                    } else {
                        if (activity.currentParallaxUser!!.get_id() == activity.master!!.get_id()) {
                            val vv = view as MySurfaceView
                            vv.setZOrderMediaOverlay(false)

                            vv.setZOrderOnTop(false)
                            activity.maximizeLayoutGlasses(vv.parent as RelativeLayout)
                        } else {
                            val vv = view as VideoView
                            vv.applyZOrder(false)

                            vv.setZOrderOnTop(false)
                            activity.maximizeLayout(vv.parent as RelativeLayout)
                        }
                    }


                    // On the master's tile this child layout is hidden. On other tiles it is
                    // passed to getNameUser instead.
                    viewSelected!!.visibility = View.GONE

                } else {

                    for ((key1, value) in activity.usersWithoutCamera) {

                        if (key1 == key.identity && value) {
                            view.visibility = View.VISIBLE


                            // A camera-less non-master participant stays visible but shows the
                            // background_contact drawable.
                            view.background = activity.getDrawable(R.drawable.background_contact)

                            Handler().postDelayed({
                                activity.runOnUiThread {
                                    if (!activity.isConnectedMoverioBt35) {
                                        val vv = view as VideoView
                                        vv.setZOrderMediaOverlay(true)
                                    } else {

                                        if (activity.currentParallaxUser!!.get_id() == key.identity) {
                                            val vv = view as MySurfaceView
                                            vv.setZOrderMediaOverlay(true)
                                        } else {
                                            val vv = view as VideoView
                                            vv.setZOrderMediaOverlay(true)
                                        }
                                    }
                                }

                            }, 500)


                        }
                    }
                    // Marking non-master surfaces as media overlays layers them above the master's
                    // surface, which was set to applyZOrder(false) and setZOrderOnTop(false).
                    if (!activity.isConnectedMoverioBt35) {
                        val vv = view as VideoView
                        vv.setZOrderMediaOverlay(true)
                    } else {

                        if (activity.currentParallaxUser!!.get_id() == key.identity) {
                            val vv = view as MySurfaceView
                            vv.setZOrderMediaOverlay(true)
                        } else {
                            val vv = view as VideoView
                            vv.setZOrderMediaOverlay(true)
                        }
                    }
                    // Places this tile at position f among the minimized views.
                    activity.minimizeXYlayout(view.parent as RelativeLayout, f)

                    activity.getNameUser(key.identity, viewSelected!!)
                    f++
                }
            }
            try {

                // Keeps only the first space-separated word, so "Ana Lopez" becomes "Ana", and a
                // name with no space is kept whole. A null fullName throws here and is caught
                // below.
                activity.findViewById<Roboto>(R.id.txtNameUserMaster).text = activity.master!!.fullName!!.split(" ")[0]

                // DiskCacheStrategy.ALL lets Glide cache both the downloaded photo and its
                // transformed version on disk.
                Glide.with(activity as FragmentActivity).load(activity.master!!.photoURL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(activity.findViewById<CircleImageView>(R.id.img_contact))
            } catch (e: Exception) {
                // A failure here only skips the name and photo update; tile layout above has
                // already been applied.
                e.printStackTrace()
            }


        }
        // Runs on every call, including when no master is set and the block above is skipped.
        activity.orderLayoutsHorizontal()
    }
}
