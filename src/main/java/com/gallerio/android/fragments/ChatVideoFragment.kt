/*
 * A chat panel that lists a conversation's messages in a RecyclerView. It loads history pages over
 * HTTP through Services and takes live messages from the SocketChat singleton. setConversation
 * must run before onCreateView, which dereferences conversationObj, builds the adapter and
 * requests the first page. onResume refreshes the group, then connects the socket. onPause and
 * onDestroy close it. The messages list is shared by the adapter, proccessMessages and
 * receiveMessage, and idMessages keeps duplicate ids out of it.
 */
package com.gallerio.android.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterMessages
import com.gallerio.android.models.Conversation
import com.gallerio.android.models.Group
import com.gallerio.android.models.Message
import com.gallerio.android.models.User
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import kotlinx.android.synthetic.main.fragment_chat_video.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.SocketChat

class ChatVideoFragment : Fragment(), SocketChat.SocketChatInterface{
    private var services : Services? = null
    /**
     * JSON form of conversationObj, handed to SocketChat.init; onResume rewrites it after
     * refreshing the group.
     */
    private var conversation = ""
    private var conversationObj : Conversation? = null
    private var users : ArrayList<User>? = null
    private var messages = ArrayList<Message>()
    private var adapter : AdapterMessages? = null
    private var v : View? = null
    private var conversationGroup : Group? = null
    private var heightScroll = 0
    private var moveBottom = true
    private var enter = false
    /**
     * Ids of every message added so far, checked by receiveMessage so a socket message already
     * loaded is not shown twice.
     */
    private var idMessages = ArrayList<String>()
    private var me = ""
    /**
     * Starts at 1 and goes up by one per processed page; above 1 the next request anchors on
     * messages[0] instead of asking by page number.
     */
    private var page = 1
    private var callback : ICallback? = null
    private val pageSize = 20

    /**
     * Keeps both the object and its JSON form, so initChat can pass the string while the REST
     * calls read the id.
     */
    fun setConversation(conversation: Conversation, users : java.util.ArrayList<User>){
        this.conversation = Gson().toJson(conversation)
        this.users = users
        this.conversationObj = conversation
    }

    fun setUsers(users: ArrayList<User>){
        this.users = users
    }

    private var userName = ""
    fun setUsername(userName : String){
        this.userName = userName
    }

    /**
     * Metodo que ejecuta la llamada al api y pide los mensajes
     */
    private fun getConversations(){
        v!!.progressBar.visibility = View.VISIBLE
        // The first call asks for the latest pageSize messages; later calls ask relative to the
        // message at the head of the list.
        val call = if (page > 1)
            services!!.messagesByLastMessage(messages[0]._id)
        else
            services!!.lastMessage(conversationObj!!._id, pageSize, page)
        heightScroll = v!!.lnrScroll.height
        // Only the error paths hide the progress bar here; on success moveScroll hides it.
        call.enqueue(object : Callback<HttpResponse<ArrayList<Message>>>{
            override fun onResponse(call: Call<HttpResponse<ArrayList<Message>>>, response: Response<HttpResponse<ArrayList<Message>>>) {
                try {
                    proccessMessages(response.body()!!)
                }catch (e : Exception){
                    e.printStackTrace()
                    v!!.progressBar.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<HttpResponse<ArrayList<Message>>>, t: Throwable) {
                Log.i("BL","failure", t)
                v!!.progressBar.visibility = View.GONE
            }

        })
    }

    /**
     * Metodo para procesar los mensajes recibidos desde el api
     */
    fun proccessMessages(body : HttpResponse<ArrayList<Message>>){
        // The two reversals put the new batch ahead of the existing rows, in the opposite of the
        // body's order. With [a,b,c] and a body [x,y], the list becomes [c,b,a,x,y] and then
        // [y,x,a,b,c].
        this.messages.reverse()
        for(m in body.`object`!!){
            idMessages.add(m._id)
        }
        // A batch shorter than pageSize, for example 7 of 20, sets cancelLoad.
        if(body.`object`!!.size < pageSize){
            cancelLoad = true
        }
        this.messages.addAll(body.`object`!!)
        this.messages.reverse()
        adapter!!.messages = messages
        adapter!!.notifyDataSetChanged()
        page ++
        moveScroll()
    }

    private fun isFocused():Boolean{
        return v!!.edt_msg.isFocused
    }

    /**
     * Mueve el scroll abajo
     */
    fun moveScroll(){
        try{
            if(moveBottom){
                // Posting the scroll defers it to a later pass of the main looper rather than
                // running it inline.
                Handler().postDelayed({
                    v!!.scroll.fullScroll(View.FOCUS_DOWN)
                    if(isFocused()){
                        v!!.edt_msg.requestFocus()
                    }
                },1)
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
        // The progress bar is hidden whether or not a scroll was requested.
        v!!.progressBar.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_chat_video,container,false)
        // Taps on the list, the scroll view or its container all dismiss the keyboard.
        v!!.recyclerview_conversation.setOnClickListener {
            closeInput()
        }
        v!!.scroll.setOnClickListener {
            closeInput()
        }
        v!!.lnrScroll.setOnClickListener {
            closeInput()
        }
        v!!.imgCloseChat.setOnClickListener {
            callback!!.closeChat()
            closeInput()
        }

        try{
            val activity = activity!!
            services = HttpClient.instance(activity).create(Services::class.java)
            me = Utils.getString(activity,"_id")
            // Round-trips the group through Gson to get a typed Group instance.
            conversationGroup = Gson().fromJson<Group>(Gson().toJson(conversationObj!!.group), Group::class.java)
            v!!.recyclerview_conversation.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
            adapter = AdapterMessages(messages, activity)
            // notifyDataSetChanged reaches onChanged, so a processed page scrolls again here.
            // notifyItemInserted does not call onChanged, which is why receiveMessage calls
            // moveScroll itself.
            adapter!!.registerAdapterDataObserver(object : androidx.recyclerview.widget.RecyclerView.AdapterDataObserver(){
                override fun onChanged() {
                    super.onChanged()
                    moveScroll()
                }
            })
            v!!.recyclerview_conversation.adapter = adapter
            // Blank input is ignored. The text is only published to the socket, so the list is not
            // updated here.
            v!!.lnr_msg.setOnClickListener {
                if (v!!.edt_msg.text.toString() != ""){
                    SocketChat.instance.publishMessage(v!!.edt_msg.text.toString(), this@ChatVideoFragment.activity!!)
                    v!!.edt_msg.setText("")
                    closeInput()
                }
            }
            getConversations()
        } catch (e : Exception){
            e.printStackTrace()
        }

        return v!!
    }

    /**
     * Hides the soft keyboard for the focused view and blocks it from reopening. It then clears
     * the input's focus and scrolls to the bottom.
     */
    private fun closeInput(){
        if(activity!!.currentFocus != null){
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        v!!.edt_msg.clearFocus()
        v!!.scroll.fullScroll(View.FOCUS_DOWN)
    }

    private var cancelLoad = false
    /**
     * Reads the current conversation string, so after a group refresh the socket gets the updated
     * group.
     */
    private fun initChat(){
        SocketChat.instance.init(activity!!, MyApplication.user, conversation, this)
        SocketChat.instance.connect()
    }

    override fun onResume() {
        super.onResume()
        if(!enter){
            // Connecting waits for the group request, on either outcome. isResumed stops a late
            // reply from reopening a socket that onPause has already closed.
            services!!.getGroup(conversationGroup!!._id!!).enqueue(object : Callback<HttpResponse<ArrayList<Group>>>{
                override fun onResponse(call: Call<HttpResponse<ArrayList<Group>>>, response: Response<HttpResponse<ArrayList<Group>>>) {
                    try{
                        // The conversation's group becomes the first group returned. If the body
                        // or list is missing, the old JSON is kept and the chat still connects.
                        conversationObj!!.group = response.body()!!.`object`!![0]
                        conversation = Gson().toJson(conversationObj)
                    }catch (e : Exception){
                        e.printStackTrace()
                    }
                    if(isResumed){
                        initChat()
                    }
                }

                override fun onFailure(call: Call<HttpResponse<ArrayList<Group>>>, t: Throwable) {
                    Log.i("BL", "failure", t)
                    if(isResumed){
                        initChat()
                    }
                }
            })
        }else{
            initChat()
        }
    }

    override fun onPause() {
        super.onPause()
        // The socket is closed each time the fragment pauses and reconnected by onResume.
        SocketChat.instance.closeSocket()
    }

    override fun onDestroy() {
        super.onDestroy()
        SocketChat.instance.closeSocket()
    }

    override fun typing(typing: SocketChat.Typing) {
        TODO("not implemented")
    }

    override fun receiveMessage(message: Message) {
        try {
            // The UI update runs on the main thread. If the fragment has no activity, the
            // exception is caught and the socket is closed.
            activity!!.runOnUiThread {
                // A message whose id was already added by a page load or an earlier event is
                // dropped.
                if(!idMessages.contains(message._id)){
                    messages.add(message)
                    idMessages.add(message._id)
                    moveBottom = true
                    adapter!!.messages = messages
                    adapter!!.notifyItemInserted(messages.size - 1)
                    moveScroll()
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
            SocketChat.instance.closeSocket()
        }
    }

    /**
     * closeChat is called through callback with !!, so this must be set before the close button
     * can be tapped.
     */
    fun setCallback(callback: ICallback) {
        this.callback = callback
    }


    interface ICallback {
        fun closeChat()
    }
}
