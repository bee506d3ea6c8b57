/*
 * Shows a confirmation bottom sheet whose accept button closes it and then runs the callback
 * passed at construction, which defaults to doing nothing.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import kotlinx.android.synthetic.main.dialog_sended_invitations.view.*

class DialogSendedInvitations(var callback: () -> Unit = {}) : BottomSheetDialogFragment() {

    private var v: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.dialog_sended_invitations, container, false)
        v!!.btnAccept.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Dismissing first means the callback runs after this sheet is closed.
                dismiss()
                callback()
            }
        })
        return v
    }
}
