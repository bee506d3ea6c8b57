/*
 * Callback for the add-members dialog that ignores the add-contacts action.
 */
package com.gallerio.android.activities

import com.gallerio.android.dialogs.DialogAddMembersVideoCall

internal class NoOpAddMembersCallback : DialogAddMembersVideoCall.Callback {
    override fun onAddContacts() {

    }
}
