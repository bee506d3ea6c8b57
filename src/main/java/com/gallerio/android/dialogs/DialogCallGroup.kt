/*
 * Shows a bottom sheet with a group's name, initial and optional image, and reports a tap on the
 * call button through Callback. The caller chains setGroup() and setCallback(), each returning the
 * same instance, then shows the sheet. onCreateView reads both only after that. Either button
 * dismisses the sheet, and the call button notifies the callback first.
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
import com.gallerio.android.models.Group
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Bottom sheet offering to call a group. setGroup() must run before the sheet is shown, because
 * onCreateView reads the lateinit group. A sheet that the system re-creates has neither group nor
 * callback, so it closes.
 */
class DialogCallGroup : BottomSheetDialogFragment() {

    private var callback: DialogCallGroup.Callback? = null
    private lateinit var group: Group
    private var contentView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning null gives the fragment no view, and dismiss() runs in the same step so an
        // empty sheet does not stay on screen.
        if (!::group.isInitialized) return null.also { dismiss() }

        contentView = inflater.inflate(R.layout.dialog_call_group, container, false)

        contentView!!.findViewById<LinearLayout>(R.id.btn_back).setOnClickListener {
            closeDialog()
        }

        contentView!!.findViewById<Roboto>(R.id.txt_name).text = group.displayName()
        // Takes the first character, so displayName() must be non-empty here; a name like
        // "friends" shows "F".
        contentView!!.findViewById<Roboto>(R.id.txtInitial).text = group.displayName().substring(0, 1).toUpperCase()

        // callback is read with !!, so setCallback() must have run before this tap; the callback
        // fires before the sheet closes.
        contentView!!.findViewById<LinearLayout>(R.id.btn_call).setOnClickListener() { v: View ->
            callback!!.onCall()
            closeDialog()
        }

        // Glide loads only when the group has an image, caching both the source and the resized
        // result on disk.
        if (group.image != null) {
            Glide.with(context!!)
                    .load(group.groupImage)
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

    fun setCallback(callback: DialogCallGroup.Callback): DialogCallGroup {
        this.callback = callback
        return this
    }

    fun setGroup(group: Group): DialogCallGroup {
        this.group = group
        return this
    }
}
