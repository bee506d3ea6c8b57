/*
 * A non-cancelable alert dialog that lists the given UserGroup entries in one column; tapping one
 * reports it through Callback.onGive and closes the dialog. setUsers and setCallback must be
 * called before the dialog is created, because onCreateDialog reads users and both the listeners
 * and onDismiss dereference callback. Every dismissal calls onCancel, so a pick produces onGive
 * followed by onCancel.
 */
package com.gallerio.android.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterSelectUserHost
import com.gallerio.android.models.UserGroup

class DialogSelectUserHost : DialogFragment() {

    private var users: ArrayList<UserGroup> = ArrayList()
    private var dialog: AlertDialog? = null
    private var v: View? = null
    internal lateinit var builder: AlertDialog.Builder
    private var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        builder = AlertDialog.Builder(activity!!)
        v = activity!!.layoutInflater.inflate(R.layout.dialog_select_user_host, null)
        // With cancelable turned off on both the builder and the fragment, back presses and
        // outside taps do not close it. Only Cancel or a pick closes it.
        builder.setView(v).setCancelable(false)
        isCancelable = false
        dialog = builder.create()


        // A tap hands the chosen contact to onGive before dismissing.
        val host = AdapterSelectUserHost(users, object : AdapterSelectUserHost.Callback{
            override fun onClick(contact: UserGroup) {
                callback!!.onGive(contact)
                closeDialog()
            }
        }, activity!!)

        v!!.findViewById<TextView>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                closeDialog()
            }
        })
        fillUsers(host, v!!.findViewById<RecyclerView>(R.id.recycler_select_user_host))

        return dialog!!
    }

    fun setUsers (users: ArrayList<UserGroup>): DialogSelectUserHost {
        this.users = users
        return this
    }

    private fun fillUsers(host: AdapterSelectUserHost, recycler: RecyclerView) {
        // A span count of 1 makes the grid a single-column list.
        recycler.layoutManager = GridLayoutManager(activity, 1)
        recycler.adapter = host
    }

    override fun onResume() {
        super.onResume()
        // Clears the window background so only the layout's own background shows.
        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including right after onGive.
        callback!!.onCancel()
    }

    private fun closeDialog() {
        dismiss()
    }

    fun setCallback(callback: Callback): DialogSelectUserHost {
        this.callback = callback
        return this
    }


    interface Callback {
        fun onGive(user: UserGroup)
        fun onCancel()
    }
}
