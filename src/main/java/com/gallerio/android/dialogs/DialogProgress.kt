/*
 * Keeps one full-screen progress dialog in a companion-object field shared by every caller. show
 * creates the fragment on first use, or shows the stored one again when it is not attached to a
 * fragment manager. When it is already attached, show only logs. dismiss closes it and clears the
 * field, so the next show builds a fresh instance.
 */
package com.gallerio.android.dialogs

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.gallerio.android.R

class DialogProgress {
    companion object {
        private var dialogProgress: DialProg? = null

        fun show(fragmentManager: FragmentManager?) {
            Log.i("DialogTest", "Entrando a .show 1")
            if (dialogProgress != null) {
                if (!dialogProgress!!.isAdded) {
                    // A null fragmentManager throws here and at the other show calls.
                    dialogProgress!!.show(fragmentManager!!, "")
                    Log.i("DialogTest", "Entrando a .show 4")
                    return
                }
                Log.i("DialogTest", "Entrando a .show 2")
                if (!dialogProgress!!.isShow()) {
                    Log.i("DialogTest", "Entrando a .show 3")
                }
                if (!dialogProgress!!.isAdded) {
                    dialogProgress!!.show(fragmentManager!!, "")
                }
            } else {
                Log.i("DialogTest", "Entrando a .show 5")

                dialogProgress = DialProg()
                dialogProgress!!.show(fragmentManager!!, "")
            }
        }

        /**
         * The instance is cleared only while it is held by a fragment manager, even before its
         * dialog is created. Otherwise it is kept, and the next show reuses it.
         */
        fun dismiss() {
            if ((dialogProgress != null) && (dialogProgress!!.isShow() || dialogProgress!!.fragmentManager != null)) {
                // Allowing state loss lets this run after the host has saved its state, where a
                // plain dismiss would throw.
                dialogProgress!!.dismissAllowingStateLoss()
                dialogProgress = null
            }
        }
    }

    /**
     * A non-cancelable fragment whose window is stretched to the whole screen with a transparent
     * background, so only the inflated layout is visible.
     */
    class DialProg : DialogFragment() {
        private var rootView: View? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            rootView = inflater.inflate(R.layout.dialog_progress, container, false)
            isCancelable = false

            return rootView
        }

        override fun onStart() {
            super.onStart()
            if (dialog != null) {
                dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }

        /**
         * False before onCreateDialog has run, and false whenever the dialog is hidden.
         */
        fun isShow(): Boolean {
            return if (dialog != null) {
                dialog!!.isShowing
            } else false
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Set in onCreate because the style must be in place before the dialog is created.
            setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        }
    }
}
