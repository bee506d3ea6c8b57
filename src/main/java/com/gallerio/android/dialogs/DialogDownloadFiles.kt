/*
 * Shows a bottom sheet for saving several files, where Download opens one DialogDownloadingFile
 * per list entry, each under an empty tag, and Cancel dismisses. setFiles must run before the
 * Download click, because files is lateinit.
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

class DialogDownloadFiles : BottomSheetDialogFragment() {
    private lateinit var v: View
    private lateinit var files: ArrayList<File>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.dialog_save_files, container, false)

        v.findViewById<LinearLayout>(R.id.btnDownload).setOnClickListener {
            // Each entry gets its own sheet and download, so an empty list opens none, and this
            // sheet is not dismissed afterwards.
            for (f in files) {
                DialogDownloadingFile().setFile(f).show(activity!!.supportFragmentManager, "")
            }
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
     * Stores the caller's list reference, so later changes to that list are seen by the Download
     * click.
     */
    fun setFiles(files: ArrayList<File>): DialogDownloadFiles {
        this.files = files
        return this
    }

}
