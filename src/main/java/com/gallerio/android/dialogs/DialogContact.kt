/*
 * Shows a bottom sheet with one contact's name, email, initial and optional photo, and reports a
 * tap on the call button through Callback. It works like the group sheet: the caller chains
 * setContact() and setCallback() before showing it. Either button dismisses the sheet, and the
 * call button notifies the callback first.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.Roboto
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.models.User
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Bottom sheet offering to call one contact. setContact() must run before the sheet is shown,
 * because user is lateinit. A sheet that the system re-creates has neither user nor callback, so it
 * closes.
 */
class DialogContact : BottomSheetDialogFragment() {

    private var callback: DialogContact.Callback? = null
    private lateinit var user: User
    private var contentView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view and dismisses at once, so a sheet without a contact is never shown.
        if (!::user.isInitialized) return null.also { dismiss() }

        contentView = inflater.inflate(R.layout.dialog_call, container, false)

        contentView!!.findViewById<LinearLayout>(R.id.btn_back).setOnClickListener {
            closeDialog()
        }

        contentView!!.findViewById<Roboto>(R.id.txt_name).text = user.fullName
        contentView!!.findViewById<Roboto>(R.id.txt_email).text = user.email
        // fullName must be non-null and non-empty, as substring(0, 1) needs at least one
        // character.
        contentView!!.findViewById<Roboto>(R.id.txtInitial).text = user.fullName!!.substring(0, 1).toUpperCase()

        // Needs setCallback() to have run first; the callback fires before dismiss().
        contentView!!.findViewById<LinearLayout>(R.id.btn_call).setOnClickListener() { v: View ->
            callback!!.onCall()
            closeDialog()
        }

        // Glide loads only when a photo URL is set, caching both the source and the resized image
        // on disk.
        if (user.photoURL != null) {
            Glide.with(context!!)
                    .load(user.photoURL)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(contentView!!.findViewById<CircleImageView>(R.id.img_contact))
        }

        return contentView!!
    }

    interface Callback {
        fun onCall()
    }

    private fun closeDialog() {
        dismiss()
    }

    fun setCallback(callback: DialogContact.Callback): DialogContact {
        this.callback = callback
        return this
    }

    fun setContact(user: User): DialogContact {
        this.user = user
        return this
    }
}
