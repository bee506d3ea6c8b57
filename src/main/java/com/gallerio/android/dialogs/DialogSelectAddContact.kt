/*
 * A bottom sheet with two actions: one starts AddContactActivity from the hosting activity, and
 * the other shows a DialogSendInvitations sheet on the activity's supportFragmentManager. The
 * inflated view is kept in v so both listeners can find their buttons in it.
 */
package com.gallerio.android.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.activities.AddContactActivity

class DialogSelectAddContact : BottomSheetDialogFragment() {
    private var v: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.dialog_select_add_contact, container, false)

        // Neither listener dismisses this sheet, so it stays open under the started activity or
        // the new invitations sheet.
        v!!.findViewById<LinearLayout>(R.id.btnAddContacts).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity!!.startActivity(Intent(activity!!, AddContactActivity::class.java))
            }
        })

        v!!.findViewById<LinearLayout>(R.id.btnSendInvitations).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val dialogSendInvitations =  DialogSendInvitations()
                    // The empty tag means this invitations sheet cannot be looked up by tag later.
                    dialogSendInvitations!!.show(activity!!.supportFragmentManager, "")
            }
        })

        return v
    }
}
