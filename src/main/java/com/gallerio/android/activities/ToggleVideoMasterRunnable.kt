/*
 * Applies a signaling message on the UI: it switches drawing or pause annotation mode, or shows a
 * participant's camera-off state. run checks the message flags in order: drawing first, then
 * pause, and otherwise the sender's camera state. In the first two branches, isPlay false shows
 * the signature pad, hides zoom, wires listeners that receive this runnable and sets the pen
 * color, while isPlay true hides and clears the pad. The last branch finds the sender's video view
 * in videoViewMap, finds the avatar and initial views beside it, and writes the sender's entry in
 * usersWithoutCamera.
 */
package com.gallerio.android.activities

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.custom.font.Roboto
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.SignalingMessage
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import kotlin.jvm.internal.Ref

class ToggleVideoMasterRunnable(private val twilioActivity: TwilioActivity, private val signalingMessage: SignalingMessage<TwilioActivity.PauseVideo>, private val isPlay: Boolean) : Runnable {
    /**
     * Public read-only access to the activity, because the constructor parameter itself is
     * private.
     */
    val activity: TwilioActivity get() = twilioActivity


    override fun run() {

        Log.i("testTrazos", Gson().toJson(signalingMessage))

        // isTrazo is checked before isPause, so a message with both set takes the drawing path.
        if (signalingMessage.message!!.isTrazo) {
            // With isPlay false the screen enters drawing mode: the pad and draw buttons appear,
            // and the zoom and imgAnnotations layouts are hidden.
            if (this.isPlay == false) {
                // The signed listener is replaced each time, so it belongs to whichever branch ran
                // last.
                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).setOnSignedListener(SignatureSendListener(this@ToggleVideoMasterRunnable))

                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).visibility = View.VISIBLE
                twilioActivity.findViewById<LinearLayout>(R.id.btnDraw).visibility = View.VISIBLE
                twilioActivity.findViewById<LinearLayout>(R.id.lnrZoom).visibility = View.GONE
                twilioActivity.findViewById<LinearLayout>(R.id.imgAnnotations).visibility = View.GONE

                // The undo-last and delete-all buttons get drawing listeners here. The pause
                // branch puts its own pair on the same buttons, so the latest message decides
                // which pair is active.
                twilioActivity.findViewById<LinearLayout>(R.id.btnDrawDeleteLast).setOnClickListener(ReverseDrawClickListener(this@ToggleVideoMasterRunnable))

                twilioActivity.findViewById<LinearLayout>(R.id.btnDrawDelete).setOnClickListener(DeleteAllDrawClickListener(this@ToggleVideoMasterRunnable))

                // The pen color is the activity's color string for the local user's id.
                // Color.parseColor throws IllegalArgumentException if it cannot parse that string.
                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).setPenColor(Color.parseColor(twilioActivity.getColorUser(MyApplication.user!!._id!!)))
            } else {
                // With isPlay true the screen leaves drawing mode and shows the zoom and
                // imgAnnotations controls again.
                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).visibility = View.GONE
                twilioActivity.findViewById<LinearLayout>(R.id.btnDraw).visibility = View.GONE
                twilioActivity.findViewById<LinearLayout>(R.id.lnrZoom).visibility = View.VISIBLE
                twilioActivity.findViewById<LinearLayout>(R.id.imgAnnotations).visibility = View.VISIBLE

                // Clearing removes the strokes, so the next drawing session starts on an empty
                // pad.
                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).clear()

                // Only the entry whose participant identity equals the sender's id is changed.
                for ((key, value) in twilioActivity.videoViewMap) {

                    if (key.identity == signalingMessage.sender._id) {
                        var circleImageView: CircleImageView? = null
                        var txtInitial: Roboto? = null
                        // The scan runs from childCount down to 0 and keeps the last match, which
                        // is the lowest-index CircleImageView and Roboto. Index childCount is past
                        // the end, so getChildAt returns null and fails both type checks.
                        for (childcount in (value.parent as RelativeLayout).childCount downTo 0) {
                            if ((value.parent as RelativeLayout).getChildAt(childcount) is CircleImageView) {
                                Log.i("childcount", "hijo relative$childcount")
                                circleImageView = (value.parent as RelativeLayout).getChildAt(childcount) as CircleImageView
                            }
                            if ((value.parent as RelativeLayout).getChildAt(childcount) is Roboto) {
                                Log.i("childcount", "hijo relative$childcount")
                                txtInitial = (value.parent as RelativeLayout).getChildAt(childcount) as Roboto
                            }
                        }

                        // When the message has an addressee, the sender's video is shown again:
                        // the avatar and initial are hidden, the background is transparent, and
                        // usersWithoutCamera records false.
                        if (signalingMessage.addressee != null) {
                            // Both views must exist among the parent's children, or these !! calls
                            // throw.
                            txtInitial!!.visibility = View.GONE
                            circleImageView!!.visibility = View.GONE
                            value.setBackground(twilioActivity.getDrawable(R.color.fui_transparent))
                            value.visibility = View.VISIBLE
                            twilioActivity.usersWithoutCamera.put(signalingMessage.sender!!._id!!, false)
                        }

                    }

                }
            }

        } else if (signalingMessage.message!!.isPause) {


            // The same mode switch as the drawing branch, but with the pause listeners, and
            // imgAnnotations stays as it is.
            if (this.isPlay == false) {
                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).setOnSignedListener(PausePadSignedListener(this@ToggleVideoMasterRunnable))

                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).visibility = View.VISIBLE
                twilioActivity.findViewById<LinearLayout>(R.id.btnDraw).visibility = View.VISIBLE
                twilioActivity.findViewById<LinearLayout>(R.id.lnrZoom).visibility = View.GONE

                twilioActivity.findViewById<LinearLayout>(R.id.btnDrawDeleteLast).setOnClickListener(PauseDeleteLastClickListener(this@ToggleVideoMasterRunnable))

                twilioActivity.findViewById<LinearLayout>(R.id.btnDrawDelete).setOnClickListener(PauseDeleteClickListener(this@ToggleVideoMasterRunnable))

                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).setPenColor(Color.parseColor(twilioActivity.getColorUser(MyApplication.user!!._id!!)))
            } else {
                // Leaving pause mode hides and clears the pad without touching any participant's
                // video view.
                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).visibility = View.GONE
                twilioActivity.findViewById<LinearLayout>(R.id.btnDraw).visibility = View.GONE
                twilioActivity.findViewById<LinearLayout>(R.id.lnrZoom).visibility = View.VISIBLE

                twilioActivity.findViewById<SignaturePad>(R.id.signaturePad).clear()

            }

        } else {
            // With neither flag set, the message carries the sender's camera state.
            Log.i("PAUSEUSER", "user is pause => " + signalingMessage.sender.photoURL)
            for ((key, value) in twilioActivity.videoViewMap) {

                if (key.identity == signalingMessage.sender._id) {
                    // The Ref holders let MasterVideoTarget read the views that this loop fills
                    // in.
                    val circleImageView = Ref.ObjectRef<CircleImageView>()
                    val txtInitial = Ref.ObjectRef<Roboto>()
                    for (childcount in (value.parent as RelativeLayout).childCount downTo 0) {
                        if ((value.parent as RelativeLayout).getChildAt(childcount) is CircleImageView) {
                            Log.i("childcount", "hijo relative$childcount")
                            circleImageView.element = (value.parent as RelativeLayout).getChildAt(childcount) as CircleImageView
                        }
                        if ((value.parent as RelativeLayout).getChildAt(childcount) is Roboto) {
                            Log.i("childcount", "hijo relative$childcount")
                            txtInitial.element = (value.parent as RelativeLayout).getChildAt(childcount) as Roboto
                        }
                    }

                    if (signalingMessage.addressee != null) {

                        txtInitial.element!!.visibility = View.GONE
                        circleImageView.element!!.visibility = View.GONE
                        value.setBackground(twilioActivity.getDrawable(R.color.fui_transparent))
                        value.visibility = View.VISIBLE
                        twilioActivity.usersWithoutCamera.put(signalingMessage.sender!!._id!!, false)
                    } else {

                        // With no addressee, the sender is recorded as true in usersWithoutCamera
                        // and their video area turns into a placeholder.
                        twilioActivity.usersWithoutCamera.put(signalingMessage.sender!!._id!!, true)

                        // The master's own video view is hidden completely; any other sender's
                        // view gets the contact background.
                        if (signalingMessage.sender!!._id == twilioActivity.master!!._id) {
                            value.visibility = View.GONE
                        } else
                            value.setBackground(twilioActivity.getDrawable(R.drawable.background_contact))

                        // The initial is the first character of fullName in upper case, so a name
                        // starting with 'm' gives 'M'. An empty fullName makes substring throw.
                        txtInitial.element!!.text = signalingMessage.sender!!.fullName!!.substring(0, 1).toUpperCase()
                        // A default avatar loads an invalid path so the target falls back to the initial
                        val masterVideoTarget = MasterVideoTarget(circleImageView, value, txtInitial)
                        // The view holds the target so it lives until the load completes
                        txtInitial.element!!.tag = masterVideoTarget
                        // Picasso calls the target back on the main thread, possibly after this
                        // loop has finished. The target then reads the views from the Ref holders.
                        Picasso.get().load(if (signalingMessage.sender!!.photoURL!!.contains("empty-user")) "falloExitosamente" else signalingMessage.sender!!.photoURL).into(masterVideoTarget)
                    }

                }

            }
        }

    }
}
