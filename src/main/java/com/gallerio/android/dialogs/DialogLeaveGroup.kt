/*
 * Confirmation sheet for leaving a group: it shows the group name given to setNameGroup, the
 * Delete button calls the callback's onDelete and then closes, and Cancel closes without calling
 * anything. The setters return the sheet so they can be chained before it is shown.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.models.User
import kotlinx.android.synthetic.main.dialog_leave_group.view.*

class DialogLeaveGroup : BottomSheetDialogFragment() {

    private var v: View? = null
    private var nameGroup: String = ""
    private var user: User? = null
    private var callback: Callback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.dialog_leave_group, container, false)
        v!!.btnCancel.setOnClickListener {
            closeDialog()
        }

        v!!.btnDelete.setOnClickListener {
            // The callback runs before the sheet is dismissed, and setCallback must have been
            // called by the time Delete is tapped.
            callback!!.onDelete()
            closeDialog()
        }

        // The name is empty unless setNameGroup ran before the view was built.
        v!!.txtNameGroup.text = nameGroup
        return v
    }

    private fun closeDialog(){
        dismiss()
    }

    fun setCallback(callback: Callback): DialogLeaveGroup{
        this.callback = callback
        return this
    }

    fun setContact(user: User): DialogLeaveGroup{
        this.user = user
        return this
    }

    fun setNameGroup(nameGroup: String): DialogLeaveGroup{
        this.nameGroup = nameGroup
        return this
    }

    interface Callback{
        fun onDelete()
    }
}
