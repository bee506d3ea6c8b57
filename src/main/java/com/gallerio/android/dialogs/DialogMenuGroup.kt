/*
 * Shows a bottom sheet of group actions and forwards each tap to a Callback. The caller passes the
 * group with passGroup before the view is created, because onCreateView reads the group's members
 * to label the favorite row. The callback must be set with setCallback, since every listener
 * asserts it is non-null. Only the favorite action dismisses the sheet; delete, add members and
 * clear chat leave it open.
 */
package com.gallerio.android.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.custom.font.RobotoMedium
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.Group
import com.gallerio.android.models.User

class DialogMenuGroup : BottomSheetDialogFragment() {
    private var callback: Callback? = null
    private var mGroup: Group? = null
    private var user: User? = null
    private var v: View? = null

    interface Callback {
        fun onAddFavorite()
        fun onAddMembers()
        fun onDelete()
        fun onEmptyChat()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dialog_menu_group, container, false)
        this.v = v
        v.findViewById<LinearLayout>(R.id.btnDeleteGroup).setOnClickListener { callback!!.onDelete() }
        v.findViewById<LinearLayout>(R.id.btnAddFavorite).setOnClickListener {
            callback!!.onAddFavorite()
            dismiss()
        }
        v.findViewById<LinearLayout>(R.id.btnAddMembers).setOnClickListener { callback!!.onAddMembers() }
        v.findViewById<LinearLayout>(R.id.btnClearChat).setOnClickListener { callback!!.onEmptyChat() }
        checkIsFavorite()
        return v
    }

    // The label follows the current user's own membership entry in the group
    private fun checkIsFavorite() {
        // Scans every member entry. If several match the current user, the last one decides the
        // label; if none match, the layout's default label stays.
        for (g in mGroup!!.users) {
            if (g.user._id == MyApplication.getUser()._id!!) {
                // A null favorite flag on the matching entry throws, so that entry must carry a
                // value.
                if (g.favorite!!) {
                    (v!!.findViewById<View>(R.id.txt_favorite) as RobotoMedium).text = getString(R.string.remove_favorites)
                } else {
                    (v!!.findViewById<View>(R.id.txt_favorite) as RobotoMedium).text = getString(R.string.add_favorites)
                }
            }
        }
    }

    fun setCallback(callback: Callback): DialogMenuGroup {
        this.callback = callback
        return this
    }

    fun setContact(user: User): DialogMenuGroup {
        this.user = user
        return this
    }

    fun passGroup(newGroup: Group): DialogMenuGroup {
        mGroup = newGroup
        return this
    }
}
