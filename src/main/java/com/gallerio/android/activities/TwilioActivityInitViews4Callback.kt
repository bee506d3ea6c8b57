package com.gallerio.android.activities

import com.gallerio.android.dialogs.DialogAddMembersVideoCall

internal class TwilioActivityInitViews4Callback : DialogAddMembersVideoCall.Callback {
    /**
     * Adding contacts from this dialog has no effect.
     */
    override fun onAddContacts() {

    }
}
