package com.gallerio.android.services.socket

import android.content.Context
import io.socket.client.IO
import io.socket.client.Socket

/**
 * Opens the Socket.IO connections; the url's path is the namespace (calls, notification, chat,
 * socket.io/call/<callId>).
 */
object SocketManager {

    /**
     * Each connection gets its own manager, so disconnecting it leaves the others open and a
     * later connection to the same namespace starts without the old listeners.
     */
    fun createConnection(context: Context, url: String): Socket {
        val options = IO.Options()
        options.forceNew = true
        val socket = IO.socket(url, options)
        socket.connect()
        return socket
    }

    fun disconnectSocket(socket: Socket?) {
        socket?.disconnect()
    }
}
