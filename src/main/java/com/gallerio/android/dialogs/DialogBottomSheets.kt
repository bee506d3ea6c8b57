/*
 * Shows a bottom sheet with a message and a single accept button. Text and callback are set
 * through chained setters before the view is created. Empty strings keep the layout's own text.
 * Tapping accept dismisses the sheet and then calls onClickAccept if a callback was set.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.custom.font.RobotoBold
import com.custom.font.RobotoMedium
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R

class DialogBottomSheets : BottomSheetDialogFragment() {

    private var v: View? = null
    private var message = ""
    private var btnMessage = ""
    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.custom_bottom_sheet, container, false)

        // Dismisses first, so the callback runs after the sheet starts closing. With no callback
        // the tap only closes it.
        v!!.findViewById<RobotoBold>(R.id.btnAccept).setOnClickListener { dismiss(); if (callback != null) { callback!!.onClickAccept() } }

        // Read once in onCreateView, so calling setMessage after the view exists does not change
        // the shown text.
        if(message != "") {
            v!!.findViewById<RobotoMedium>(R.id.txtMessage).text = message
        }

        if(btnMessage != "") {
            v!!.findViewById<RobotoBold>(R.id.btnAccept).text = btnMessage
        }

        return v
    }

    fun setMessage(message: String): DialogBottomSheets {
        this.message = message
        return this
    }

    fun setBtnMessage(btnMessage: String): DialogBottomSheets {
        this.btnMessage = btnMessage
        return this
    }

    fun setCallback(callback: Callback): DialogBottomSheets {
        this.callback = callback
        return this
    }

    interface Callback {
        fun onClickAccept()
    }

}
