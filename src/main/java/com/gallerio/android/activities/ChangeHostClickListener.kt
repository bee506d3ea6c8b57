/*
 * Opens the host-selection dialog listing the call group's users. Picking a user hands the master
 * role to that user, and cancelling returns the activity to full screen.
 */
package com.gallerio.android.activities

import android.view.View

import com.gallerio.android.dialogs.DialogSelectUserHost
import com.gallerio.android.models.UserGroup

internal class ChangeHostClickListener(private val activity: TwilioActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialogSelectUserHost = DialogSelectUserHost()
        dialogSelectUserHost.setUsers(activity.call!!.group!!.users).setCallback(object : DialogSelectUserHost.Callback {
            override fun onGive(user: UserGroup) {
                activity.changeMaster(user.user)
            }

            override fun onCancel() {
                activity.fullScreen()
            }
        }).show(activity.supportFragmentManager, "")
    }
}
