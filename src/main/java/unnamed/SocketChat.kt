/*
 * Connects the app to one conversation's chat socket and sends chat content through REST calls.
 * init stores the user, the conversation JSON and a listener. It must run before connect or any
 * publish method, because those read its lateinit and nullable fields. connect subscribes on the
 * chat namespace and passes incoming message and typing events to the listener. Outgoing messages
 * and files go through Services requests, while typing goes out on the socket. Callers share one
 * instance.
 */
package unnamed

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.gallerio.android.models.GetMessage
import com.gallerio.android.models.Message
import com.gallerio.android.models.SentMessage
import com.gallerio.android.models.SentMessageFile
import com.gallerio.android.models.User
import com.gallerio.android.models.UserMessage
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.socket.SocketManager
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Config.ROUTESOCKET
import com.gallerio.android.utils.Utils

import io.socket.client.Socket
import io.socket.emitter.Emitter

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SocketChat {

    private var socket: Socket? = null
    private lateinit var user: User
    private var conversation: String? = null
    private var context: Context? = null
    private var callback: SocketChatInterface? = null
    private lateinit var userId: String
    private var conversationId: String? = null

    fun init(context: Context, user: User, conversation: String, callback: SocketChatInterface) {

        this.user = user
        this.context = context
        this.conversation = conversation
        this.userId = user._id!!
        // The conversation string must be JSON with an _id field. Otherwise JSONObject throws
        // before callback is assigned, and the earlier listener stays in place.
        conversationId = JSONObject(conversation).getString("_id")
        this.callback = callback
    }

    fun connect() {

        // context!! requires init to have run first. The URL is Utils.host followed by the chat
        // namespace.
        socket = SocketManager.createConnection(context!!,  "${Utils.host}${ROUTESOCKET.CONVERSATIONS}")
        // Two subscriptions are sent: one keyed by the user id and one by the conversation id
        // taken from init.
        socket!!.emit("subscribe-notification-chat", userId)
        socket!!.emit("subscribe-chat", conversationId)
        socket!!.on("conversation private post", getMessage())
        socket!!.on("typing",typing())
    }

    fun closeSocket(){

        this.socket?.let {
            it.disconnect()
            it.close()
            socket = null
            // Replacing the shared instance means the next getInstance returns an object with no
            // user or callback, so init must run again. Nothing happens if no socket was open.
            singleton = SocketChat()
        }
    }

    private fun typing(): Emitter.Listener {
        return Emitter.Listener { args ->
            val typing: Typing = Gson().fromJson(args[0].toString(), object : TypeToken<Typing>(){}.type)
            callback!!.typing(typing)
        }
    }

    private fun getMessage(): Emitter.Listener {
        return Emitter.Listener { args ->
            val message: GetMessage = Gson().fromJson(args[0].toString(), object : TypeToken<GetMessage>(){}.type)
            // Only the inner message of the GetMessage payload reaches the listener.
            callback!!.receiveMessage(message.message)
        }
    }

    fun publishMessage(message: String, context: Context) {
        try {
            val services = HttpClient.instance(context).create(Services::class.java)!!
            val userMessage = UserMessage(user.fullName!!,user.photoURL!!,user._id!!)
            // The call is asynchronous: failures are only logged, and onResponse ignores both body
            // and status, so the caller gets no confirmation. A null user field throws inside the
            // try block and is only printed.
            services.publishMessage(conversationId!!, SentMessage(conversationId!!,message,userMessage)).enqueue(object: Callback<JsonObject> {

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Log.d("BL","onFailure user status: ${t.message}")
                }

                override fun onResponse(call: Call<JsonObject>, r: Response<JsonObject>) {

                }
            })

        } catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    fun emitTyping(conversation: String, userId: String) {
        try {
            // Converting through Gson into a JSONObject makes the socket send an object rather
            // than a string. The arguments, not the stored ids, fill the payload.
            socket!!.emit("typing", JSONObject(Gson().toJson(Typing(conversation, userId))))
        } catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    fun publishFile(fileId: String, context: Context) {
        try {
            Log.i("onShareFile","try publishFile -> L115")
            val services = HttpClient.instance(context).create(Services::class.java)!!
            val userMessage = UserMessage(
                user.fullName!!, user.photoURL!!, user._id!!
            )
            // Same flow as publishMessage, but the body carries a file id in place of text.
            services.publishMessageFile(
                conversationId!!, SentMessageFile(conversationId!!, fileId,userMessage))
                .enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.d("onShareFile", "onFailure user status: ${t.message}")
                    }

                    override fun onResponse(call: Call<JsonObject>, r: Response<JsonObject>) {
                    }
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor, which
     * Gson can use.
     */
    class Typing(var conversationId: String = "",
                 var userId: String = "")

    interface SocketChatInterface {
        fun receiveMessage(message: Message)
        fun typing(typing: Typing)
    }

    companion object {

        private var singleton: SocketChat? = null
        /**
         * JvmName makes Java see this getter as instance(). Both it and getInstance go through the
         * same lazy creation.
         */
        @get:JvmName("instance") val instance: SocketChat get() = getInstance()

        fun getInstance(): SocketChat {

            if (singleton == null)
                singleton = SocketChat()

            return singleton!!
        }

    }
}
