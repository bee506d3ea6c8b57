/*
 * Runs one chat screen: it loads a conversation's message history in pages, sends text and files
 * over the chat socket, shows typing and member presence, and opens the dialogs for incoming and
 * outgoing calls. setConversation must run before the view is created, because onCreateView
 * derives conversationGroup from conversationObj and then starts the header, presence and
 * first-page requests. Messages from pages and from the socket go into the single messages list
 * that the adapter also holds, and idMessages drops duplicates. onResume opens the calls socket
 * and, after an optional group refresh, the chat socket. onPause closes both sockets, so they are
 * open only while the screen is resumed.
 */
package com.gallerio.android.fragments

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansSemiBold
import com.custom.font.RobotoMedium
import com.custom.view.MyToast
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.adapters.AdapterConversation
import com.gallerio.android.adapters.AdapterMembers
import com.gallerio.android.dialogs.DialogCallGroup
import com.gallerio.android.dialogs.DialogCalling
import com.gallerio.android.dialogs.DialogContact
import com.gallerio.android.dialogs.DialogLibrarySelectFiles
import com.gallerio.android.dialogs.DialogReceiveCall
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactStatus
import com.gallerio.android.models.Conversation
import com.gallerio.android.models.File
import com.gallerio.android.models.Group
import com.gallerio.android.models.Message
import com.gallerio.android.models.ReceiveCall
import com.gallerio.android.models.ReceiveCallGroup
import com.gallerio.android.models.User
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalls
import com.gallerio.android.services.socket.SocketManager
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.SocketChat

/**
 * Implements both socket callback interfaces so the SocketChat and SocketCalls singletons can
 * deliver chat, typing and call events to this fragment once it registers itself.
 */
class ChatFragment : Fragment(), SocketChat.SocketChatInterface, SocketCalls.SocketCallsInterface {

    private lateinit var services: Services

    /**
     * Assigned only in checkIsActive when the group has exactly two users, as the member whose id
     * differs from me; the call button's one-to-one path reads it.
     */
    internal lateinit var userConversation: User

    private var adapter: AdapterConversation? = null

    private var callback: ICallback? = null
    private lateinit var rootView: View

    /**
     * Created by handleIncomingCall; closeDialogCall wraps dismiss in a try, so a close request
     * before any incoming call is swallowed instead of failing on the unset lateinit.
     */
    private lateinit var dialogCall: DialogReceiveCall
    /**
     * Created by handleCalling and dismissed by handleCallingAnswer or closeDialogCalling.
     */
    private lateinit var dialogCalling: DialogCalling

    /**
     * Gates the delayed input refocus in moveScroll; receiveMessage sets it back to true on every
     * new message.
     */
    private var moveBottom = true
    /**
     * True only while the send handler clears the input, so the TextWatcher does not emit a typing
     * event for that clear.
     */
    private var clearingMsg = false
    /**
     * Ids of every message already placed in messages, filled from loaded pages and from socket
     * messages; receiveMessage checks it before adding.
     */
    private var idMessages = ArrayList<String>()

    private lateinit var conversationObj : Conversation

    /**
     * Keeps the conversation both as the object read by onCreateView and onResume, and as the JSON
     * string that initChat passes to SocketChat.init.
     */
    fun setConversation(conversation: Conversation, users: ArrayList<User>) {
        this.conversation = Gson().toJson(conversation)
        this.users = users
        conversationObj = conversation
    }

    private var users: ArrayList<User>? = null
    /**
     * Filled in onCreateView from the stored "_id" preference and compared with member ids to pick
     * out the other user.
     */
    private var me: String = ""
    /**
     * Page 1 is requested with pageSize and page, and later pages are anchored on the id of
     * messages[0], the oldest loaded message; proccessMessages increments it after each page.
     */
    private var page = 1
    private val pageSize = 20
    private var userName: String = ""
    private var conversation: String = ""

    /**
     * The same list instance is handed to AdapterConversation, and it is kept oldest first with
     * the newest at the end, where receiveMessage appends and moveScroll scrolls to.
     */
    private var messages = ArrayList<Message>()
    private lateinit var conversationGroup: Group
    /**
     * Set to true once a page comes back with fewer than pageSize items, for example 13 of 20.
     */
    private var cancelLoad = false

    /**
     * Swaps between the empty-state layout and the message list, based on the adapter count after
     * each page load or new message.
     */
    private fun checkAdapterCount() {
        if (adapter!!.itemCount > 0) {
            rootView.findViewById<LinearLayout>(R.id.empty_state_conversation).visibility = View.GONE
            rootView.findViewById<RecyclerView>(R.id.recyclerview_conversation).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.empty_state_conversation).visibility = View.VISIBLE
            rootView.findViewById<RecyclerView>(R.id.recyclerview_conversation).visibility = View.GONE
        }
    }


    /**
     * Asks the server to mark this conversation read for the current user. It runs after every
     * page response, even one that failed to parse; the reply is ignored and a failure is only
     * logged.
     */
    private fun readAllMessages() {
        services.readAllMessages(conversationObj._id, MyApplication.user._id!!).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

    fun setUsers(users: ArrayList<User>) {
        this.users = users
    }

    fun setUsername(userName: String) {
        this.userName = userName
    }

    fun setCallback(callback: ICallback) {
        this.callback = callback
    }

    private lateinit var adapterMembers: AdapterMembers

    /**
     * All setup sits in one try, so an exception (for example conversationObj never set) is
     * printed and the partly wired view is still returned. The order matters: services and me are
     * set, and conversationGroup is derived, before checkIsActive uses them, and the adapter
     * exists before getConversations fills it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        rootView = inflater.inflate(R.layout.fragment_chat, container, false)
        try {
            rootView.findViewById<RecyclerView>(R.id.recyclerview_conversation).setOnClickListener {
                closeInput()
            }
            // On every scroll, puts the date of the first visible message into the header label;
            // the cast relies on the GridLayoutManager installed below.
            rootView.findViewById<RecyclerView>(R.id.recyclerview_conversation).setOnScrollChangeListener { _, _, _, _, _ ->
                val layoutManager = rootView.findViewById<RecyclerView>(R.id.recyclerview_conversation).layoutManager!! as GridLayoutManager
                val pos = layoutManager.findFirstVisibleItemPosition() // this is the index of your list you're searching at.
                val data = messages[pos]

                // Pattern gives the day, the full month name in the device locale and a two-digit
                // year, separated by slashes.
                var formatter = SimpleDateFormat("dd/MMMM/yy", Locale.getDefault())
                rootView.findViewById<RobotoMedium>(R.id.txtDateChat).text = formatter.format(data.date)
            }
            rootView.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
                activity!!.finish()
            }
            // Opens the file picker; each selected file is published by its _id as a separate
            // chat-socket message.
            rootView.findViewById<ImageView>(R.id.imgAddFiles).setOnClickListener {
                val dialog = DialogLibrarySelectFiles().setCallback(object : DialogLibrarySelectFiles.iCallback {
                    override fun filesSelected(filesSelected: ArrayList<File>) {
                        filesSelected.forEach {
                            SocketChat.getInstance().publishFile(it._id, activity!!)

                        }
                    }
                })
                dialog.show(activity!!.supportFragmentManager, "")
            }
            services = HttpClient.instance(activity!!).create(Services::class.java)
            me = Utils.getString(activity!!, "_id")

            // Re-parses whatever conversationObj.group holds into a Group by round-tripping it
            // through JSON, so conversationGroup is a separate Group instance built from the
            // conversation's group data.
            conversationGroup = Gson().fromJson(Gson().toJson(conversationObj.group), Group::class.java)

            // A span count of 1 makes the grid a single-column vertical list.
            val gridLayoutManager = GridLayoutManager(activity!!, 1)
            rootView.findViewById<RecyclerView>(R.id.recyclerview_conversation).setLayoutManager(gridLayoutManager)
            adapter = AdapterConversation(messages, MyApplication.user._id!!, activity!!)

            // onChanged fires for notifyDataSetChanged, which proccessMessages uses, so each
            // loaded page scrolls to the bottom and hides the progress bar. notifyItemInserted
            // does not reach onChanged, which is why receiveMessage calls moveScroll itself.
            adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    moveScroll()
                }
            })
            rootView.findViewById<RecyclerView>(R.id.recyclerview_conversation).adapter = adapter
            // Sends only when the trimmed text is non-empty, but publishes the untrimmed text; the
            // list scrolls to the bottom on every tap, even an empty one.
            rootView.findViewById<LinearLayout>(R.id.lnr_msg).setOnClickListener {
                val msg = rootView.findViewById<EditText>(R.id.edt_msg).text.toString()
                if (msg.trim() != "") {
                    SocketChat.getInstance().publishMessage(rootView.findViewById<EditText>(R.id.edt_msg).text.toString(), activity!!)
                    clearingMsg = true
                    rootView.findViewById<EditText>(R.id.edt_msg).setText("")
                    clearingMsg = false
                    closeInput()
                }
                moveScroll()
            }
            rootView.findViewById<EditText>(R.id.edt_msg).addTextChangedListener(object : TextWatcher {


                override fun afterTextChanged(s: Editable?) {

                }

                // A typing event is sent on every edit the user makes, before the text changes.
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    if (clearingMsg) return
                    Log.i("emitTyping", "emitTyping")
                    SocketChat.getInstance().emitTyping(conversationObj._id, MyApplication.user._id!!)
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })
            rootView.findViewById<ImageView>(R.id.imgCall).setOnClickListener {

                // More than two users opens the group call dialog, otherwise the contact dialog
                // for the other user; both paths place the call with the group id.
                if (conversationGroup.users.size > 2) {
                    val dialog = DialogCallGroup()
                            .setGroup(conversationGroup)
                            .setCallback(object : DialogCallGroup.Callback {
                                override fun onCall() {
                                    Utils.createCall(activity!!, conversationGroup._id!!)
                                }
                            })
                    dialog.show(activity!!.supportFragmentManager, "")
                } else {
                    val dialog = DialogContact()
                            .setContact(userConversation)
                            .setCallback(object : DialogContact.Callback {
                                override fun onCall() {
                                    Utils.createCall(activity!!, conversationGroup._id!!)
                                }
                            })
                    dialog.show(activity!!.supportFragmentManager, "")
                }
            }
            // Registers this fragment as the calls-socket and Utils callback before starting the
            // header/presence requests and the first page load.
            SocketCalls.getInstance().setCallback(this)
            Utils.setCallback(this)
            checkIsActive()
            getConversations()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rootView
    }

    /**
     * Filled by the presence responses and shown by fillAdapterMembers; a member whose request
     * fails or cannot be parsed is not added.
     */
    internal var contacts = ArrayList<Contact>()
    /**
     * Counts finished presence requests, failures included, so the member list is built once per
     * call to checkIsActive. With 3 users and one failed request the counter still reaches 3, and
     * the list shows 2 contacts.
     */
    internal var numContactStatus = 0
    /**
     * Runs in two independent try blocks: the first fills the name and avatar header, the second
     * starts one presence request per member.
     */
    private fun checkIsActive() {
        try {
            rootView.findViewById<RobotoMedium>(R.id.txtContactName).text = conversationGroup.displayName()

            if (conversationGroup.users.size == 2) {
                conversationGroup.users.forEach {
                    if (it.user._id != me)
                        userConversation = it.user
                }
            }

            // A custom image is shown in the single avatar. More than two users without one shows
            // a mosaic of the first three or four members' photos. Otherwise groupImage goes into
            // the single avatar.
            if (conversationGroup.hasCustomImage) {
                rootView.findViewById<LinearLayout>(R.id.lnrGroup).visibility = View.GONE
                rootView.findViewById<CircleImageView>(R.id.imgContact).visibility = View.VISIBLE
                Log.i("IMAGECHAT", conversationGroup.groupImage)
                Glide.with(context!!)
                        .load(conversationGroup.groupImage)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(rootView.findViewById<CircleImageView>(R.id.imgContact))
            } else if (conversationGroup.users.size > 2) {
                Glide.with(context!!)
                        .load(conversationGroup.users[0].user.photoURL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(rootView.findViewById<CircleImageView>(R.id.imgContact1))
                Glide.with(context!!)
                        .load(conversationGroup.users[1].user.photoURL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(rootView.findViewById<CircleImageView>(R.id.imgContact2))
                Glide.with(context!!)
                        .load(conversationGroup.users[2].user.photoURL)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(rootView.findViewById<CircleImageView>(R.id.imgContact3))
                // The fourth tile is loaded only when the group has at least four users.
                if (conversationGroup.users.size > 3)
                    Glide.with(context!!)
                            .load(conversationGroup.users[3].user.photoURL)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(rootView.findViewById<CircleImageView>(R.id.imgContact4))
                rootView.findViewById<LinearLayout>(R.id.lnrGroup).visibility = View.VISIBLE
                rootView.findViewById<CircleImageView>(R.id.imgContact).visibility = View.GONE
            } else {
                Log.i("IMAGECHAT", conversationGroup.groupImage)
                Glide.with(context!!)
                        .load(conversationGroup.groupImage)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(rootView.findViewById<CircleImageView>(R.id.imgContact))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Reset before the requests start so that the completion check compares against this
            // round only.
            numContactStatus = 0
            conversationGroup.users.forEach { group ->
                services.userStatus(group.user._id!!)
                        .enqueue(object : Callback<HttpResponse<String>> {
                            override fun onFailure(call: Call<HttpResponse<String>>, t: Throwable) {
                                Log.d("BL", "onFailure user status: ${t.message}")
                                numContactStatus += 1
                                if (numContactStatus == conversationGroup.users.size)
                                    fillAdapterMembers()
                            }

                            override fun onResponse(call: Call<HttpResponse<String>>, response: Response<HttpResponse<String>>) {
                                try {
                                    val status = response.body() as HttpResponse<String>

                                    val statusValue = status.`object` as String

                                    // Maps "online" and "away" to their statuses; any other value,
                                    // including an unexpected one, becomes OFFLINE.
                                    contacts.add(Contact(group.user, "", "", "",
                                            when (statusValue) {
                                                "online" -> ContactStatus.ONLINE
                                                "away" -> ContactStatus.AWAY
                                                else -> ContactStatus.OFFLINE
                                            }))
                                    // Each response overwrites the header status text and colour,
                                    // so the header ends up showing the status from whichever
                                    // member's response arrives last. The colour resource is read
                                    // as a string and parsed by Color.parseColor.
                                    var strStatus: Int = R.string.offline
                                    var colorStatus: Int = R.color.offline
                                    when (statusValue) {
                                        "online" -> {
                                            strStatus = R.string.online
                                            colorStatus = R.color.online
                                        }
                                        "away" -> {
                                            strStatus = R.string.away
                                            colorStatus = R.color.away
                                        }
                                    }
                                    ViewCompat.setBackgroundTintList(rootView.findViewById<RobotoMedium>(R.id.txtStatusColor),
                                            ColorStateList.valueOf(Color.parseColor(activity!!.resources.getString(colorStatus))))
                                    rootView.findViewById<NunitoSansSemiBold>(R.id.txtStatus).text = activity!!.getString(strStatus)
                                    rootView.findViewById<NunitoSansSemiBold>(R.id.txtStatus).setTextColor(Color.parseColor(activity!!.resources.getString(colorStatus)))
                                } catch (e: java.lang.Exception) {
                                }
                                // Counted after the try, so a response that failed to parse still
                                // advances the count toward building the list.
                                numContactStatus += 1
                                if (numContactStatus == conversationGroup.users.size) {
                                    fillAdapterMembers()
                                }
                            }
                        })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Responses can arrive after the fragment has detached; the null check stops the list from
     * being built then.
     */
    internal fun fillAdapterMembers() {
        if (activity == null) return
        adapterMembers = AdapterMembers(contacts, activity!!, null)
        val recyclerViewMembers: RecyclerView = rootView.findViewById(R.id.recyclerViewMembers)
        recyclerViewMembers.layoutManager = LinearLayoutManager(activity)
        recyclerViewMembers.adapter = adapterMembers
    }

    /**
     * Hides the keyboard through the focused view's window token, keeps it hidden via the window's
     * soft-input mode, and clears the input focus.
     */
    private fun closeInput() {
        if (activity!!.currentFocus != null) {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        rootView.findViewById<EditText>(R.id.edt_msg).clearFocus()
    }

    /**
     * Passes the conversation JSON string, which onResume may have refreshed with the latest group
     * just before this call.
     */
    private fun initChat() {
        SocketChat.getInstance().init(activity!!, MyApplication.user, conversation, this)
        SocketChat.getInstance().connect()
    }

    /**
     * Shows the progress bar; a successful page hides it through the adapter observer and
     * moveScroll, and a failure hides it directly.
     */
    private fun getConversations() {
        rootView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val s = if (page > 1) services.messagesByLastMessage(messages[0]._id)
        else services.lastMessage(conversationObj._id, pageSize, page)

        s.enqueue(object : Callback<HttpResponse<ArrayList<Message>>> {
            override fun onResponse(call: Call<HttpResponse<ArrayList<Message>>>, response: Response<HttpResponse<ArrayList<Message>>>) {
                try {
                    proccessMessages(response.body() as HttpResponse<ArrayList<Message>>)
                } catch (e: Exception) {
                    e.printStackTrace()
                    rootView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
                // Marks the conversation read after every response, whether or not the page could
                // be processed.
                readAllMessages()
            }

            override fun onFailure(call: Call<HttpResponse<ArrayList<Message>>>, t: Throwable) {
                Log.i("BL", "failure", t)
                rootView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    /**
     * Inserts an older page in front of the newest messages by reversing around addAll. If pages
     * arrive newest first, the first page [c, b, a] becomes [a, b, c]. A second page [z, y] turns
     * [a, b, c] into [c, b, a, z, y] and then [y, z, a, b, c]. Each id is also recorded in
     * idMessages so the same message from the socket is skipped.
     */
    fun proccessMessages(body: HttpResponse<ArrayList<Message>>) {
        messages.reverse()
        val list = body.`object`!!
        list.forEach {
            idMessages.add(it._id)
        }
        if (list.size < pageSize) cancelLoad = true

        messages.addAll(list)
        messages.reverse()
        adapter!!.setMessages(messages)
        adapter!!.notifyDataSetChanged()
        page += 1

        checkAdapterCount()
    }

    private fun isFocused(): Boolean {
        return rootView.findViewById<EditText>(R.id.edt_msg).isFocused
    }

    /**
     * Refocuses the input 1 ms later if it still has focus, then scrolls to the last index;
     * scrollToPosition(-1) on an empty list is caught. Hiding the progress bar here is how a
     * finished page load removes its spinner.
     */
    private fun moveScroll() {
        try {
            if (moveBottom)
                Handler().postDelayed(Runnable {
                    if (isFocused()) {
                        rootView.findViewById<EditText>(R.id.edt_msg).requestFocus()
                    }
                }, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            rootView.findViewById<RecyclerView>(R.id.recyclerview_conversation).scrollToPosition(messages.size - 1)
        } catch (e: java.lang.Exception) {
        }
        rootView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }


    override fun onResume() {
        super.onResume()
        // The calls socket is reconnected on every resume because onPause disconnects it.
        SocketCalls.getInstance().connect(activity!!)
        if (!enter) {
            // Refetches the group before opening the chat socket. Only conversationObj and the
            // JSON string passed to initChat are updated; conversationGroup keeps the value read
            // in onCreateView.
            services.getGroup(conversationGroup._id!!).enqueue(object : Callback<HttpResponse<ArrayList<Group>>> {
                override fun onResponse(call: Call<HttpResponse<ArrayList<Group>>>, response: Response<HttpResponse<ArrayList<Group>>>) {
                    try {
                        // Only the first group in the response is used. An empty or missing body
                        // keeps the previous group, and the chat socket is still opened.
                        conversationObj.group = response.body()!!.`object`!![0]
                        conversation = Gson().toJson(conversationObj)
                    } catch (e: Exception) {
                        Log.i("BL", "failure", e)
                    }
                    // The reply can arrive after the fragment paused; the isResumed check stops a
                    // chat socket from opening while paused.
                    if (isResumed) initChat()
                }

                override fun onFailure(call: Call<HttpResponse<ArrayList<Group>>>, t: Throwable) {
                    Log.i("BL", "failure", t)
                    if (isResumed) initChat()
                }
            })
        } else {
            initChat()
        }
    }

    override fun onPause() {
        // Closes both sockets when leaving the foreground, and onResume reopens them.
        super.onPause()
        SocketManager.disconnectSocket(SocketCalls.getInstance().socketCalls)
        SocketChat.getInstance().closeSocket()
    }

    override fun onDestroy() {
        super.onDestroy()
        SocketChat.getInstance().closeSocket()
    }

    private var heightScroll = 0
    /**
     * Read in onResume: while false the group is refetched before the chat socket opens, and when
     * true the socket opens at once.
     */
    private var enter = false
    /**
     * Ignores the current user's own typing events. Each event shows the label on the UI thread
     * and posts its own hide 15000 ms later without cancelling earlier ones, so events at 0 s and
     * 10 s hide the label at 15 s.
     */
    override fun typing(typing: SocketChat.Typing) {
        if (typing.userId != MyApplication.user._id) {
            activity!!.runOnUiThread {
                rootView.findViewById<NunitoSansSemiBold>(R.id.txtTyping).visibility = View.VISIBLE
                Handler(Looper.getMainLooper()).postDelayed(
                        {
                            rootView.findViewById<NunitoSansSemiBold>(R.id.txtTyping).visibility = View.GONE
                        }, 15000)

            }
        }
    }

    override fun receiveMessage(message: Message) {
        try {
            // idMessages holds every id already shown, from pages and the socket, so a message
            // delivered twice is added once.
                // The views are changed on the UI thread because this callback is a socket event.
                activity!!.runOnUiThread {
                    if (idMessages.contains(message._id)) return@runOnUiThread
                    // A delivered message also ends the typing indicator for its sender.
                    rootView.findViewById<NunitoSansSemiBold>(R.id.txtTyping).visibility = View.GONE
                    messages.add(message)
                    idMessages.add(message._id)
                    moveBottom = true
                    adapter!!.setMessages(messages)
                    // Only the new last row is announced, which does not trigger the onChanged
                    // observer, so moveScroll is called explicitly next.
                    adapter!!.notifyItemInserted(messages.size - 1)
                    moveScroll()
                    checkAdapterCount()
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * An accepted call starts TwilioActivity with the call id and the call as JSON. A rejection
     * shows a toast posted to the main looper, so it is displayed on the main thread.
     */
    override fun handleCallAnswer(callAccepted: Boolean, call: com.gallerio.android.models.Call) {
        if (callAccepted) {
            val intent = Intent(activity!!, TwilioActivity::class.java)
            intent.putExtra("callId", call._id)
            intent.putExtra("call", Gson().toJson(call))

            startActivity(intent)
        } else {
            try {
                Handler(Looper.getMainLooper()).post {
                    MyToast.makeText(activity!!, this.getString(R.string.your_call_rejected), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same as handleCallAnswer, but also dismisses the outgoing-call dialog on both outcomes.
     */
    override fun handleCallingAnswer(callAccepted: Boolean, call: com.gallerio.android.models.Call) {
        if (callAccepted) {
            val intent = Intent(activity!!, TwilioActivity::class.java)
            intent.putExtra("callId", call._id)
            intent.putExtra("call", Gson().toJson(call))

            startActivity(intent)
            dialogCalling.dismiss()
        } else {
            try {
                dialogCalling.dismiss()
                Handler(Looper.getMainLooper()).post {
                    MyToast.makeText(activity!!, this.getString(R.string.your_call_rejected), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the incoming-call dialog for call.caller; accepting first stamps this device's id on
     * the call before acceptCall. A failure to show the dialog is swallowed.
     */
    override fun handleIncomingCall(call: ReceiveCall) {
        dialogCall = DialogReceiveCall()
                .setCallback(object : DialogReceiveCall.Callback {
                    override fun onAccept() {
                        call.deviceId = MyApplication.user.deviceID
                        SocketCalls.getInstance().acceptCall(call)
                    }

                    override fun onCancel() {
                        SocketCalls.getInstance().rejectCall(call)
                    }
                })
                .setCaller(call.caller!!)
        try {
            dialogCall.show(activity!!.supportFragmentManager, "")
        } catch (e: Exception) {

        }
    }

    override fun closeDialogCall() {
        try {
            dialogCall.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the outgoing ringing dialog with the first entry of callee.theOthers(). Cancelling
     * marks the call cancelled and rejects it through a ReceiveCall rebuilt from the group call's
     * fields, with null in the third argument.
     */
    override fun handleCalling(call: ReceiveCallGroup) {
        try {
            dialogCalling = DialogCalling()
                    .setCallback(object : DialogCalling.Callback {
                        override fun onCancel() {
                            call.cancel = true
                            SocketCalls.getInstance().rejectCall(ReceiveCall(call.call, call.caller, null, call.accept, call.cancel, call.deviceId))
                        }
                    })
                    .setCaller(call.callee!!.theOthers()[0])
            dialogCalling.show(activity!!.supportFragmentManager, "")
        } catch (e: Exception) {

        }
    }

    override fun closeDialogCalling() {
        try {
            dialogCalling.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Single newMessage hook that a host can register through setCallback.
     */
    interface ICallback {
        fun newMessage(message: Message)
    }
}
