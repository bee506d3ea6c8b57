/*
 * Bottom sheet for renaming a group: the text field is prefilled from setNameGroup, and Save
 * reports whatever the field holds to the callback before dismissing, while Cancel dismisses
 * without reporting.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import kotlinx.android.synthetic.main.dialog_edit_name_group.view.*

class DialogEditNameGroup : BottomSheetDialogFragment() {

    private var callback: Callback? = null

    private var v: View? = null
    private var nameGroup = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.dialog_edit_name_group, container, false)
        v!!.btnSave.setOnClickListener {
            callback!!.onSave(v!!.txtNameGroup.text.toString())
            this.dismiss()
        }

        v!!.btnCancel.setOnClickListener {
            this.dismiss()
        }

        v!!.txtNameGroup.requestFocus()
        // nameGroup is copied into the field only once, when the view is built, so it must be set
        // beforehand; later calls to setNameGroup do not reach the field.
        v!!.txtNameGroup.setText(nameGroup)
        return v
    }

    fun setCallback(callback: Callback): DialogEditNameGroup {
        this.callback = callback
        return this
    }

    fun setNameGroup(name: String): DialogEditNameGroup {
        this.nameGroup = name
        return this
    }

    interface Callback {
        fun onSave(name: String)
    }
}
