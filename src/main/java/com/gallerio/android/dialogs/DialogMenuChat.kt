/*
 * Shows a bottom sheet with four chat actions and hands each tap to a caller-supplied Callback,
 * closing the sheet afterward. The caller builds it with the chained setters, which return the
 * same instance. The callback must be set before any button is tapped, because every listener
 * dereferences it with a non-null assertion.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.models.User

/**
 * Holds single chat menu actions
 */
class DialogMenuChat : BottomSheetDialogFragment() {

    private var user: User? = null
    private var v: View? = null
    private var callback: Callback? = null

    /**
     * Each method matches one button. The fragment dismisses itself right after the call, so
     * implementations need not close it.
     */
    interface Callback {
        fun onDelete()
        fun onMute()
        fun onEmpty()
        fun onInfoContact()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dialog_menu_chat, container, false)
        this.v = v
        v.findViewById<LinearLayout>(R.id.btnDeleteChat).setOnClickListener {
            callback!!.onDelete()
            dismiss()
        }
        v.findViewById<LinearLayout>(R.id.btnInfoContact).setOnClickListener {
            callback!!.onInfoContact()
            dismiss()
        }
        v.findViewById<LinearLayout>(R.id.btnEmptyChat).setOnClickListener {
            callback!!.onEmpty()
            dismiss()
        }
        v.findViewById<LinearLayout>(R.id.btnMuteChat).setOnClickListener {
            callback!!.onMute()
            dismiss()
        }
        return v
    }

    /**
     * Returns this so it can be chained with setContact before the sheet is shown.
     */
    fun setCallback(callback: Callback): DialogMenuChat {
        this.callback = callback
        return this
    }

    fun setContact(user: User): DialogMenuChat {
        this.user = user
        return this
    }
}
