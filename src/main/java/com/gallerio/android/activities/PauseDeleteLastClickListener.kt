/*
 * A click emits CALL_SIGNALLING_IO_ON_REVERSE_DRAW as the current user, with both other message
 * fields null, and changes nothing locally. currentParallaxUser!! throws if no user is set.
 */
package com.gallerio.android.activities

import android.view.View
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling

class PauseDeleteLastClickListener(
    private val toggle: ToggleVideoMasterRunnable
) : View.OnClickListener {
    override fun onClick(v: View?) {
        SocketCalling.instance.emitMessage(
            SignalingEvent.CALL_SIGNALLING_IO_ON_REVERSE_DRAW.value,
            SignalingMessage<Any?>(
                toggle.activity.currentParallaxUser!!,
                null,
                null
            )
        )
    }

}
