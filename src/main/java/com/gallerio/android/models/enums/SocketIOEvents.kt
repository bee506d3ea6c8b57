/*
 * Maps three connection lifecycle constants to Socket.IO client event names.
 */
package com.gallerio.android.models.enums

enum class SocketIOEvents(@JvmField val value: String) {
    SOCKET_IO_CONNECT("connect"),
    SOCKET_IO_CONNECT_ERROR("connect_error"),
    SOCKET_IO_CONNECT_TIMEOUT("connect_timeout");

    fun getValue(): String {
        return this.value
    }
}
