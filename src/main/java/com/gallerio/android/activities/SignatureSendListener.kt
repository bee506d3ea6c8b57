/*
 * Works the same way as PausePadSignedListener, written as separate statements. On each finished
 * stroke the pad's SVG is stripped to its inner elements, recolored for the current user, sent as
 * a new-draw event, and the pad is cleared. The start and clear callbacks do nothing.
 */
package com.gallerio.android.activities

import android.util.Log
import com.github.gcacace.signaturepad.views.SignaturePad
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.models.DrawMessage
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling

class SignatureSendListener(
    private val toggle: ToggleVideoMasterRunnable
) : SignaturePad.OnSignedListener {
    override fun onStartSigning() {}
    override fun onSigned() {
        var svgSend = toggle.activity.findViewById<SignaturePad>(R.id.signaturePad)
            .signatureSvg.toString()
        Log.i("svgSend", svgSend)
        svgSend = svgSend.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "")
            .replace("<svg ", "")
            .replace("xmlns=\"http://www.w3.org/2000/svg\"", "")
            .replace("version=\"1.2\" ", "")
            .replace("baseProfile=\"tiny\" ", "")
        // The size attributes are matched using the pad's size at the moment of signing. A 1080 by
        // 600 pad removes height="600" followed by a space, then width="1080">. If the header
        // holds other numbers, nothing is removed.
        svgSend = svgSend.replace("height=\"" + toggle.activity.findViewById<SignaturePad>(R.id.signaturePad).height + "\" ", "")
        svgSend = svgSend.replace("width=\"" + toggle.activity.findViewById<SignaturePad>(R.id.signaturePad).width + "\">", "")
            .replace("</svg>", "")
        // Every occurrence of "black" becomes the string from getColorUser, whichever attribute it
        // appears in.
        svgSend = svgSend.replace(
            "black",
            toggle.activity.getColorUser(MyApplication.user._id!!)
        )
        SocketCalling.instance.emitMessage(
            SignalingEvent.CALL_SIGNALLING_IO_NEW_DRAW.value,
            SignalingMessage<DrawMessage>(
                toggle.activity.currentParallaxUser!!,
                null,
                DrawMessage(
                    toggle.activity.findViewById<SignaturePad>(R.id.signaturePad).width.toFloat(),
                    toggle.activity.findViewById<SignaturePad>(R.id.signaturePad).height.toFloat(),
                    null,
                    null,
                    svgSend,
                    "0 0 1280 720"
                )
            )
        )
        // Clearing after the send leaves the pad empty, so the next onSigned sends only strokes
        // drawn since.
        toggle.activity.findViewById<SignaturePad>(R.id.signaturePad).clear()
    }

    override fun onClear() {}

}
