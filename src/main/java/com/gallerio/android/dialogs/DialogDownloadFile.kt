/*
 * Shows a bottom sheet offering to save one file, where Download opens a DialogDownloadingFile for
 * it and Cancel dismisses. setFile must be called before the Download click, because the handler
 * reads the lateinit file.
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

class DialogDownloadFile : BottomSheetDialogFragment() {
    private lateinit var v: View
    private lateinit var file: File

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.dialog_save_file, container, false)

        v.findViewById<LinearLayout>(R.id.btnDownload).setOnClickListener {
            DialogDownloadingFile().setFile(this.file).show(activity!!.supportFragmentManager, "")
        }

        v.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            closeDialog()
        }

        return v
    }

    private fun closeDialog() {
        dismiss()
    }

    /**
     * Returns this so creation, setFile and show can be chained in one expression.
     */
    fun setFile(file: File): DialogDownloadFile {
        this.file = file
        return this
    }
}
