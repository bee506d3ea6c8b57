/*
 * Shows a bottom sheet for one contact with delete and favorite actions, and forwards taps to a
 * Callback. The caller must supply the contact through passContact before the view is created,
 * since onCreateView reads the contact's favorite flag. The callback must be set through
 * setCallback before any tap, because the listeners use non-null assertions. The favorite row's
 * label is chosen once, when the view is built.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.custom.font.RobotoMedium
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.models.Contact
import com.gallerio.android.models.User

/**
 *  Displays menu options for single contacts
 */
class DialogMenuContact : BottomSheetDialogFragment() {

    private var v: View? = null
    private var user: User? = null
    private var mContact: Contact? = null
    private var callback: Callback? = null

    interface Callback {
        fun onDelete()
        fun onAddFavorite()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dialog_menu_contact, container, false)
        this.v = v
        v.findViewById<LinearLayout>(R.id.deleteContact).setOnClickListener {
            // Unlike the favorite action, delete leaves the sheet open, so closing it is left to
            // the callback or the user.
            callback!!.onDelete()
        }
        v.findViewById<LinearLayout>(R.id.setFavoriteBtnDialogMenuContact).setOnClickListener {
            callback!!.onAddFavorite()
            closeDialog()
        }

        checkIsFavorite()
        return v
    }

    private fun checkIsFavorite() {
        // A contact already marked favorite gets the remove label, otherwise the add label. The
        // text is not updated after onAddFavorite until the sheet is built again.
        if (mContact!!.favorite) {
            v!!.findViewById<RobotoMedium>(R.id.txt_favorite_contact).setText(getString(R.string.remove_favorites))
        } else {
            v!!.findViewById<RobotoMedium>(R.id.txt_favorite_contact).setText(getString(R.string.add_favorites))
        }
    }

    fun setCallback(callback: Callback): DialogMenuContact {
        this.callback = callback
        return this
    }

    fun setContact(user: User): DialogMenuContact {
        this.user = user
        return this
    }

    fun passContact(newContact: Contact): DialogMenuContact {
        mContact = newContact
        return this
    }

    private fun closeDialog() {
        this.dismiss()
    }
}
