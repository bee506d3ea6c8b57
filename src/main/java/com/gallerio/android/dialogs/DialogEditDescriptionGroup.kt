/*
 * Bottom sheet for editing a group's text: the field starts with the value given to setNameGroup,
 * Save passes the field's current text to the callback and closes, and Cancel only closes. The
 * setters return the sheet so they can be chained, and they must run before the view is built.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import kotlinx.android.synthetic.main.dialog_edit_description_group.view.*

class DialogEditDescriptionGroup : BottomSheetDialogFragment() {

    private var callback: Callback? = null

    private var v: View? = null
    private var nameGroup = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.dialog_edit_description_group, container, false)
        v!!.btnSave.setOnClickListener {
            // The text is sent as typed, even if it is empty, and setCallback must have been
            // called before Save is tapped.
            callback!!.onSave(v!!.txtNameGroup.text.toString())
            this.dismiss()
        }

        v!!.btnCancel.setOnClickListener {
            this.dismiss()
        }

        v!!.txtNameGroup.requestFocus()
        v!!.txtNameGroup.setText(nameGroup)
        return v
    }

    fun setCallback(callback: Callback): DialogEditDescriptionGroup {
        this.callback = callback
        return this
    }

    fun setNameGroup(name: String): DialogEditDescriptionGroup {
        this.nameGroup = name
        return this
    }

    interface Callback {
        fun onSave(name: String)
    }
}
