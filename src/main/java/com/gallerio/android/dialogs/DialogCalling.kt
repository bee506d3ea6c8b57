/*
 * Shows a full-screen, non-cancelable dialog with the callee's name, email, photo and initial
 * while a ringtone loops. Callers chain setCaller() and setCallback() before showing it. The
 * player is created in onCreateView, stopped in dismiss() and released in onDestroyView, so its
 * lifetime follows the view. The cancel button informs the callback and then dismisses.
 */
package com.gallerio.android.dialogs

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansLight
import com.custom.font.Roboto
import com.custom.font.RobotoBold
import com.gallerio.android.R
import com.gallerio.android.models.User
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Full-screen dialog shown while an outgoing call is pending, with a looping ringtone until it is
 * dismissed. A dialog that the system re-creates has no caller or callback, so it closes.
 */
class DialogCalling : DialogFragment() {

    private var contentView: View? = null
    private var callback: DialogCalling.Callback? = null
    private var user: User? = null
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (user == null) return null.also { dismiss() }

        contentView = inflater.inflate(R.layout.dialog_calling, container, false)
        // Back presses and outside taps cannot close it, so it ends through the cancel button or a
        // dismiss() from outside.
        isCancelable = false

        // Ringtone plays while the call is pending and is stopped in dismiss()
        this.mediaPlayer = MediaPlayer.create(activity, R.raw.bells_ringtone)
        this.mediaPlayer!!.isLooping = true
        this.mediaPlayer!!.start()

        contentView!!.findViewById<ImageButton>(R.id.btn_cancel).setOnClickListener {
            // setCallback() must have run before the user taps cancel, since callback is read with
            // !!.
            this.callback!!.onCancel()
            dismiss()
        }

        contentView!!.findViewById<RobotoBold>(R.id.txt_name).text = user!!.fullName
        contentView!!.findViewById<NunitoSansLight>(R.id.txt_email).text = user!!.email

        Glide.with(context!!)
                .load(user!!.photoURL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(contentView!!.findViewById<CircleImageView>(R.id.img_contact))

        // fullName must be non-null and non-empty here, because substring(0, 1) needs one
        // character; "ana" shows "A".
        contentView!!.findViewById<Roboto>(R.id.txtInitial).text = user!!.fullName!!.substring(0, 1).toUpperCase()

        return contentView!!
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // Sizing is applied in onStart because the dialog's window exists by then. Together
            // with FullScreenDialogStyle from onCreate, it makes the dialog fill the screen.
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    interface Callback {
        fun onCancel()
    }

    fun setCaller(user: User): DialogCalling {
        this.user = user
        return this
    }

    fun setCallback(callback: DialogCalling.Callback): DialogCalling {
        this.callback = callback
        return this
    }

    override fun dismiss() {
        // mediaPlayer is null before onCreateView and after onDestroyView.
        super.dismiss()
        // Stopping here silences the ringtone whether the call ended through the cancel button or
        // through a dismiss() from the caller.
        this.mediaPlayer?.stop()
    }

    override fun onDestroyView() {
        this.mediaPlayer?.release()
        // Clearing the reference after release lets a later dismiss() skip stop() on a released
        // player.
        this.mediaPlayer = null
        super.onDestroyView()
    }
}
