/*
 * A non-cancelable alert dialog built from a custom layout, whose cancel button is the only way to
 * close it. isShow reports false until onCreateDialog has built the dialog.
 */
package com.gallerio.android.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.gallerio.android.R

class DialogNoWifi : DialogFragment() {

    private lateinit var builder: AlertDialog.Builder
    private var dialog: AlertDialog? = null
    private var rootView: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        builder = AlertDialog.Builder(activity!!)

        rootView = activity!!.layoutInflater.inflate(R.layout.dialog_no_wifi, null)

        //Creating dialog box
        builder.setView(rootView)
            .setCancelable(false)
        // A DialogFragment applies its own cancelable flag to the dialog it shows, so the builder
        // flag alone is not enough. Both are false, so back presses and outside taps are ignored.
        isCancelable = false

        rootView!!.findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener(View.OnClickListener {
            closeDialog()
        })

        dialog = builder.create()

        return dialog!!
    }

    val isShow: Boolean
        get() = if (dialog != null) {
            dialog!!.isShowing
        } else false

    private fun closeDialog() {
        dismiss()
    }

}
