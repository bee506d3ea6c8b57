/*
 * A bottom sheet with two choices. Each one opens a search screen for contacts or groups, tells
 * the optional callback which choice was made, then closes the sheet. setCallback returns the
 * dialog itself, so it can be chained before showing. Without a callback, taps still open the
 * screens.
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
import com.gallerio.android.activities.SearchContactActivity
import com.gallerio.android.activities.SearchGroupActivity

class DialogNewChat : BottomSheetDialogFragment() {
    private var rootView: View? = null

    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.dialog_new_chat, container, false)

        rootView!!.findViewById<LinearLayout>(R.id.btnSelectContact).setOnClickListener {
            // activity!! requires the sheet to still be attached. The screen starts before the
            // callback runs, and dismiss comes last.
            val intent =  Intent(activity!!, SearchContactActivity::class.java)
            startActivity(intent)
            callback?.onSelectContact()

            dismiss()
        }

        rootView!!.findViewById<LinearLayout>(R.id.btnSelectGroup).setOnClickListener {
            // Same order as the contact choice: start the search screen, notify, then dismiss.
            val intent =  Intent(activity!!, SearchGroupActivity::class.java)
            startActivity(intent)
            callback?.onSelectGroup()

            dismiss()
        }

        return rootView
    }

    fun setCallback(callback: Callback) : DialogNewChat {
        this.callback = callback
        return this
    }

    interface Callback {
        fun onSelectContact()
        fun onSelectGroup()
    }
}
