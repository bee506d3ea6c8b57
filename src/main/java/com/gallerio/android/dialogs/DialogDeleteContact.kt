/*
 * Shows a bottom sheet asking to confirm deleting a contact, and reports confirmation through
 * Callback. Title and message optionally replace the layout's text and are set by chained setters
 * before the sheet is shown. Cancel only dismisses; Delete notifies the callback and then
 * dismisses.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.custom.font.NunitoSansSemiBold
import com.custom.font.RobotoMedium
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.R
import com.gallerio.android.models.User

class DialogDeleteContact : BottomSheetDialogFragment() {

    private var callback: Callback? = null
    private var user: User? = null
    private var contentView: View? = null
    private var title: String? = null
    private var message: String? = null

    /**
     * Every field is optional here, so the view is always built, including when the sheet is
     * re-created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = inflater.inflate(R.layout.dialog_delete_contact, container, false)

        contentView!!.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            closeDialog()
        }

        contentView!!.findViewById<LinearLayout>(R.id.btnDelete).setOnClickListener {
            // callback is read with !!, so setCallback() must come before a tap on Delete.
            callback!!.onDelete()
            closeDialog()
        }

        // A null title or message leaves the text from the inflated layout in place.
        if (message != null) {
            contentView!!.findViewById<NunitoSansSemiBold>(R.id.txtMessage).text = message
        }

        if (title != null) {
            contentView!!.findViewById<RobotoMedium>(R.id.txtTitle).text = title
        }

        return contentView!!
    }

    interface Callback {
        fun onDelete()
    }

    private fun closeDialog() {
        dismiss()
    }

    fun setMessage(message: String): DialogDeleteContact {
        this.message = message
        return this
    }

    fun setTitle(title: String): DialogDeleteContact {
        this.title = title
        return this
    }

    fun setCallback(callback: DialogDeleteContact.Callback): DialogDeleteContact {
        this.callback = callback
        return this
    }

    fun setContact(user: User): DialogDeleteContact {
        this.user = user
        return this
    }
}
