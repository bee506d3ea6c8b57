/*
 * When a stroke on the signature pad is finished, it turns the pad's SVG into a bare fragment and
 * recolors it for the current user. It sends that fragment as a new-draw event, then clears the
 * pad so the next send holds only new strokes. The start and clear callbacks do nothing.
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

class PausePadSignedListener(private val toggle: ToggleVideoMasterRunnable) : SignaturePad.OnSignedListener {
    override fun onStartSigning() {}
    override fun onSigned() {
        var svgSend = toggle.activity.findViewById<SignaturePad>(R.id.signaturePad)
            .signatureSvg.toString()
        Log.i("svgSend", svgSend)
        // Removing the XML header, the svg tag's attributes and the closing tag leaves only the
        // inner elements. The height and width patterns use the pad's current size, so on an 800
        // by 400 pad the text width="800"> is removed. Every "black" then becomes the user's color
        // string.
        svgSend = svgSend.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "")
            .replace("<svg ", "")
            .replace("xmlns=\"http://www.w3.org/2000/svg\"", "")
            .replace("version=\"1.2\" ", "")
            .replace("baseProfile=\"tiny\" ", "")
            .replace("height=\"" + toggle.activity.findViewById<SignaturePad>(R.id.signaturePad).height + "\" ", "")
            .replace("width=\"" + toggle.activity.findViewById<SignaturePad>(R.id.signaturePad).width + "\">", "")
            .replace("</svg>", "")
            .replace("black", toggle.activity.getColorUser(MyApplication.user._id!!))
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
        toggle.activity.findViewById<SignaturePad>(R.id.signaturePad).clear()
    }

    override fun onClear() {}

}
