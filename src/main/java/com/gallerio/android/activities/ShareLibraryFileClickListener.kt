/*
 * Opens the library file picker from a call screen and shares what the user picks with the call.
 * The file goes out through the chat socket, then a CALL_SIGNALLING_IO_SHARE_FILE message carries
 * it as a WebRtcFile with action LOAD, sent by and naming the current call user. Any exception
 * inside the selection callback is printed and ends the share.
 */
package com.gallerio.android.activities

import android.view.View

import com.gallerio.android.dialogs.DialogLibrarySelectFiles
import com.gallerio.android.models.File
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.WebRtcFile
import com.gallerio.android.models.enums.SignalingEvent
import com.gallerio.android.services.socket.SocketCalling

import unnamed.SocketChat

internal class ShareLibraryFileClickListener(private val activity: TwilioActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialogLibrarySelectFiles = DialogLibrarySelectFiles()
        dialogLibrarySelectFiles.setCallback(object : DialogLibrarySelectFiles.iCallback {
            override fun filesSelected(filesSelected: ArrayList<File>) {
                // The try covers the whole share: a null currentParallaxUser throws only after
                // publishFile has run, leaving the file published over chat with no LOAD signal.
                try {
                    // Only the first selected file is shared. An empty list throws, is caught, and
                    // nothing is sent.
                    val file = filesSelected[0]
                    SocketChat.getInstance().publishFile(file._id, activity)
                    // The file is published over chat before the LOAD signal reaches call
                    // participants.
                    SocketCalling.getInstance().emitMessage(
                            SignalingEvent.CALL_SIGNALLING_IO_SHARE_FILE.value,
                            SignalingMessage(activity.currentParallaxUser!!, null, WebRtcFile(file, "LOAD", "", activity.currentParallaxUser!!))
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }).setIsCall(true).show(activity.supportFragmentManager, "")
    }
}
