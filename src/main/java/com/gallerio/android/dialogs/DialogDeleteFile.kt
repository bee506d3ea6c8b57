/*
 * Shows a bottom sheet asking to confirm deleting a file and reports the choice through Callback.
 * Setters chain by returning the same instance. onCreateView sets no text from the stored file or
 * user and only wires the two buttons. Cancel dismisses; Delete notifies the callback, then
 * dismisses.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.models.File
import com.gallerio.android.models.User

class DialogDeleteFile : BottomSheetDialogFragment() {

    private var callback: Callback? = null
    private var user: User? = null
    private var contentView: View? = null
    private var file: File? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        contentView = inflater.inflate(R.layout.dialog_delete_file, container, false)

        contentView!!.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            closeDialog()
        }

        // setCallback() must run before a tap on Delete, because callback is read with !!.
        contentView!!.findViewById<LinearLayout>(R.id.btnDelete).setOnClickListener() { v: View ->
            callback!!.onDelete()
            closeDialog()
        }

        return contentView!!
    }

    interface Callback {
        fun onDelete()
    }

    private fun closeDialog() {
        dismiss()
    }

    /**
     * The parameter is non-null, so the stored field stays null only until this is called.
     */
    fun setCallback(callback: Callback): DialogDeleteFile {
        this.callback = callback
        return this
    }

    fun setContact(user: User): DialogDeleteFile {
        this.user = user
        return this
    }

    fun setFile(file: File): DialogDeleteFile {
        this.file = file
        return this
    }
}
