/*
 * Opens the notification socket for one user and forwards its events to a single callback: typed
 * notifications, message notifications and two user-update signals. connect takes the user's id
 * once and builds the per-user event names from it. setCallback must come first, because each
 * handler dereferences callback with !!.
 */
package com.gallerio.android.services.socket

import android.content.Context
import com.gallerio.android.models.User
import com.gallerio.android.utils.Utils
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

class SocketNotifications {
    companion object {
        /**
         * Created eagerly, and exposed to Java as a static field.
         */
        @JvmField var instance = SocketNotifications()
        fun getInstance(): SocketNotifications {
            return instance
        }
    }

    private lateinit var userId: String
    var socket: Socket? = null
    private var callback: SocketNotificationInterface? = null

    fun setCallback(callback: SocketNotificationInterface) {
        this.callback = callback
    }

    fun connect(context: Context, user: User) {
        // A user without an id throws here, before any socket is created.
        userId = user._id!!
        socket = SocketManager.createConnection(context, Utils.host+"notification")
        socket!!.on("notification-object-$userId", object : Emitter.Listener{
            override fun call(vararg args: Any?) {
                // The first argument must be JSON text holding a "type" string. A missing key
                // throws inside the try and is only printed.
                val data = JSONObject(args[0].toString())
                try {
                    callback!!.receiveNotification(data.getString("type"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        socket!!.on("notifications-$userId", object : Emitter.Listener{
            override fun call(vararg args: Any?) {
                // The messages arrive as the second argument and are passed on in their string
                // form.
                val messages = args[1]
                try{
                    callback!!.receiveMessageNotification(messages.toString())
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        })
        socket!!.on("update-user-answer-$userId", object : Emitter.Listener{
            override fun call(vararg args: Any?) {
                callback!!.updateUser()
            }
        })
        // Unlike the other three events, this name carries no user id, so every connected user
        // receives it.
        socket!!.on("update-user", object : Emitter.Listener{
            override fun call(vararg args: Any?) {
                callback!!.updateUser()
            }
        })
    }

    interface SocketNotificationInterface{
        fun updateUser()
        fun receiveNotification(type: String)
        fun receiveMessageNotification(messages: String)
    }
}
