/*
 * Shows one contact's profile screen. The contact arrives as JSON in the launching intent and is
 * parsed once into the contact field, which every later handler reads and some of them update
 * (favorite flag, mute record, deleted flag). onCreate fills the header, wires the buttons to
 * dialogs and Retrofit calls, then requests the groups in common; that response feeds
 * sharedFilesInCommon, whose response stores the files in MyApplication.filesShared and draws them
 * through fillAdapter. onResume reapplies the mute state, reconnects the call socket and rebuilds
 * the file grid, while onPause cancels pending reconnect retries. The socket call callbacks turn
 * call events into dialogs, toasts or a TwilioActivity launch.
 */
package com.gallerio.android.activities

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Explode
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.font.NunitoSansBold
import com.custom.font.NunitoSansSemiBold
import com.custom.font.Roboto
import com.custom.font.RobotoBold
import com.custom.view.MyToast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterGroups
import com.gallerio.android.adapters.AdapterLibrary
import com.gallerio.android.dialogs.DialogCalling
import com.gallerio.android.dialogs.DialogContact
import com.gallerio.android.dialogs.DialogDeleteContact
import com.gallerio.android.dialogs.DialogMenuContact
import com.gallerio.android.dialogs.DialogMute
import com.gallerio.android.dialogs.DialogReceiveCall
import com.gallerio.android.models.AddUser
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactAddUser
import com.gallerio.android.models.ContactStatus
import com.gallerio.android.models.File
import com.gallerio.android.models.Group
import com.gallerio.android.models.Mute
import com.gallerio.android.models.ReceiveCall
import com.gallerio.android.models.ReceiveCallGroup
import com.gallerio.android.models.SharedFilesGroup
import com.gallerio.android.models.User
import com.gallerio.android.models.enums.TimeMute
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalls
import com.gallerio.android.services.socket.SocketManager
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * connectSocket registers this activity with SocketCalls, so the handle* and close* overrides
 * below receive that socket's call events.
 */
class ContactActivity : BaseActivity(), SocketCalls.SocketCallsInterface {
    /**
     * Built when the activity is constructed and used by the favorite, delete and menu handlers;
     * the groups and shared-files requests create their own instances the same way.
     */
    private val services = HttpClient.instance(this)!!.create(Services::class.java)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)


        val gson = Gson()
        val myToken: Type = object : TypeToken<Contact?>() {}.getType()
        // If the "contact" extra is missing, Gson returns null and the contact!! reads that follow
        // throw, so the screen expects to be opened through launch(), which always puts this
        // extra.
        contact = gson.fromJson<Contact>(intent?.extras?.getString("contact"), myToken)
        Log.i("CONTACTACTIVITY", Gson().toJson(contact))
        val name = contact!!.user.fullName.toString()
        // Takes only the first character, so fullName must be non-empty; for example "ana ruiz"
        // becomes "A".
        val initial = name.substring(0, 1).uppercase(Locale.getDefault())

        DialogMute().isMute(contact!!, applicationContext)

        findViewById<RobotoBold>(R.id.txtContactName).text = contact!!.user.fullName
        findViewById<NunitoSansSemiBold>(R.id.txtOrganization).text = contact!!.user.company
        findViewById<NunitoSansBold>(R.id.txtEmail).text = contact!!.user.email
        findViewById<Roboto>(R.id.txtInitial).text = initial
        Log.i("gsonPrueba","contact:"+ Gson().toJson(contact))
        // The star mirrors the parsed flag; the click handler below keeps the flag and the icon in
        // step after each successful server call.
        if (contact!!.favorite){
            findViewById<ImageView>(R.id.favIcon).setImageDrawable(getDrawable(R.drawable.ic_star_favorite))
        }else{
            findViewById<ImageView>(R.id.favIcon).setImageDrawable(getDrawable(R.drawable.ic_star_border_vector) )
        }


        findViewById<LinearLayout>(R.id.imgClose).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.favsButton).setOnClickListener {
            // The current flag picks the request, so one button toggles: a favorite is removed,
            // otherwise it is added. The flag and icon change only when the server answers with
            // error == false, so a failed or rejected call leaves both as they were.
            if (contact!!.favorite) {
                val body: HashMap<String, Contact> = HashMap()
                body["contact"] = contact!!

                services.deleteFavoriteContact(body)
                    .enqueue(object : Callback<HttpResponse<User>> {
                        override fun onResponse(
                            call: Call<HttpResponse<User>>,
                            response: Response<HttpResponse<User>>
                        ) {
                            // A missing body or a null error field throws on !! and lands in the
                            // catch, so such a response is only printed and changes nothing.
                            try {

                                val resp = response.body()!!
                                val error = resp.error!!
                                if (!error) {
                                    findViewById<ImageView>(R.id.favIcon).setImageDrawable(applicationContext.resources.getDrawable(R.drawable.ic_star_border,null))
                                    contact!!.favorite = false
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onFailure(call: Call<HttpResponse<User>>, t: Throwable) {
                            Log.d("DialogContact", "onFailure 3", t)
                        }
                    })
            } else {
                val body: HashMap<String, Contact> = HashMap()
                body["contact"] = contact!!


                services.doFavoriteContact(body)
                    .enqueue(object : Callback<HttpResponse<User>> {
                        override fun onResponse(
                            call: Call<HttpResponse<User>>,
                            response: Response<HttpResponse<User>>
                        ) {
                            try {

                                val resp = response.body()!!
                                val error = resp.error!!
                                if (!error) {
                                    findViewById<ImageView>(R.id.favIcon).setImageDrawable(applicationContext.resources.getDrawable(R.drawable.ic_star_favorite,null))
                                    contact!!.favorite = true
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onFailure(call: Call<HttpResponse<User>>, t: Throwable) {
                            Log.d("DialogContact", "onFailure 4", t)
                        }
                    })
            }
        }

        findViewById<LinearLayout>(R.id.btnOpenChat).setOnClickListener {
            // Passes the user's _id, the same id used for calls and for the groups-in-common
            // request.
            Utils.createConversation(this, contact!!.user._id!!)
        }
        findViewById<LinearLayout>(R.id.btnMore).setOnClickListener {
            // Sends the groups list stored by sharedFilesInCommon as JSON; until that response
            // arrives the field is null and Gson writes it as "null".
            val i = Intent(this, FilesSharedActivity::class.java)
            i!!.putExtra("groups", Gson().toJson(groups))
            startActivity(i)
        }

        findViewById<LinearLayout>(R.id.btnCreateCall).setOnClickListener {
            // The dialog only asks for confirmation; the call itself starts in onCall.
            DialogContact()
                .setContact(contact!!.user)
                .setCallback(object : DialogContact.Callback {
                    override fun onCall() {
                        Utils.createCall(this@ContactActivity, contact!!.user._id!!)
                    }
                })
                .show(supportFragmentManager, "")
        }

        findViewById<LinearLayout>(R.id.imgMenu).setOnClickListener {
            // Deleting goes through a second confirmation dialog before anything is sent to the
            // server.
            DialogMenuContact()
                .setCallback(object : DialogMenuContact.Callback {
                    override fun onDelete() {
                        DialogDeleteContact()
                            .setCallback(object : DialogDeleteContact.Callback {
                                override fun onDelete() {
                                    // The flag is set before the request and stays set even if the
                                    // request fails.
                                    contact!!.deleted = true
                                    // The screen closes once the server answers; a removed contact
                                    // leaves the shared list, from which the tabs are rebuilt.
                                    services.deleteContact(MyApplication.user!!._id!!, AddUser(ContactAddUser(MyApplication.user!!._id!!, contact!!.user)))
                                        .enqueue(object : Callback<HttpResponse<User>> {
                                            override fun onResponse(call: Call<HttpResponse<User>>, response: Response<HttpResponse<User>>) {
                                                // Only an explicit error == false filters the list,
                                                // dropping every entry with this user id, duplicates
                                                // included; a null body or error true leaves it
                                                // unchanged.
                                                if (response.body()?.error == false) MyApplication.contacts = MyApplication.contacts!!.filter { it.user._id != contact!!.user._id }
                                                finish()
                                            }

                                            override fun onFailure(call: Call<HttpResponse<User>>, t: Throwable) {
                                                Log.i("BL", "failure", t)
                                                // A network failure also closes the screen and
                                                // leaves the shared contact list untouched.
                                                finish()
                                            }
                                        })
                                }
                            })
                            .show(supportFragmentManager, "")
                    }

                    override fun onAddFavorite() {
                        // Receives the same contact object, star view and service that the star
                        // button uses.
                        Utils.setFavorite(
                            contact!!,
                            findViewById<ImageView>(R.id.favIcon),
                            applicationContext,
                            services
                        )
                    }
                })
                .passContact(contact!!)
                .show(supportFragmentManager, "")
        }

        Glide.with(this)
            .load(contact!!.user.photoURL)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(findViewById<CircleImageView>(R.id.imgContact))

        // This when has no else, so it must cover every ContactStatus; a new enum value needs a
        // colour here before it compiles. For example ONLINE tints the badge #2ED87A.
        val color  = when (contact!!.status) {
            ContactStatus.OFFLINE -> "#A8ACBA"
            ContactStatus.ONLINE -> "#2ED87A"
            ContactStatus.AWAY -> "#DE7428"
        }

        ViewCompat.setBackgroundTintList(findViewById<TextView>(R.id.txt_connect), ColorStateList.valueOf(Color.parseColor(color)));

        // These transitions go with the scene transition started in launch(); the exit animation
        // lasts 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.enterTransition = Explode()
            window.exitTransition = Explode().setDuration(500)
        }


//       fill groups in common
        findViewById<TextView>(R.id.txtNumGroups).text = "0"
        // The count reads 0 until the groups response arrives; on failure it stays 0 and the more
        // button is hidden.
        val servicesGroups = HttpClient.instance(this)!!.create(Services::class.java)
        servicesGroups.groupAllInCommon(contact!!.user._id!!).enqueue(object :
                Callback<HttpResponse<ArrayList<Group>>> {
                override fun onResponse(
                    call: Call<HttpResponse<ArrayList<Group>>>,
                    response: Response<HttpResponse<ArrayList<Group>>>
                ) {
                    // A response without a body returns here, leaving the count at 0 and both
                    // lists empty; when a body is present, its object must be non-null.
                    val resp = response.body() ?: return
                    val gps =  resp.`object`

                    // The shared-files request goes out before the groups list is drawn; both use
                    // the same gps list, which sharedFilesInCommon also keeps in groups for the
                    // more button.
                    sharedFilesInCommon(gps!!)
                    findViewById<TextView>(R.id.txtNumGroups).text = gps.size.toString()
                    fillGroups(gps)
                }

                override fun onFailure(call: Call<HttpResponse<ArrayList<Group>>>, t: Throwable) {
                    Log.i("BL", "failure", t)
                    findViewById<LinearLayout>(R.id.btnMore).visibility = View.GONE

                }
            })

        checkMute(contact!!)


    }

    /**
     * Makes sure the contact has a mute record, then sets the bell icon and the silence button
     * from it. Every call rebinds the click listener, so running it again from onResume, onRestart
     * and the mute callbacks replaces the earlier binding rather than stacking handlers.
     */
    fun checkMute(myContact: Contact){
        Log.i("checkMute", Gson().toJson(myContact))
        if(myContact.mute == null) {
            Log.i(
                "probandoNone",
                Gson().toJson(myContact.mute)
            )
            // A missing record becomes "not muted" with TimeMute.NONE and the current time. The
            // 'Z' in the pattern is a literal, so the formatter's zone must be UTC for the text to
            // be correct.
            myContact.mute =
                Mute(
                    false, TimeMute.NONE,
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                        .format(Date())
                )

        }
        // NONE means not muted: the button offers to set a mute. Any other time shows the muted
        // icon, and the button lifts the mute instead.
        if (myContact.mute!!.time == TimeMute.NONE) {
            findViewById<ImageView>(R.id.muteIconContact).setImageDrawable(getDrawable(R.drawable.ic_bell))
            findViewById<LinearLayout>(R.id.btnSilenceContact).setOnClickListener{

                DialogMute()
                    .setCallback(object : DialogMute.Callback {
                        override fun onSave(name: String) {
                            TODO("not implemented")
                        }

                        override fun onMute(mGroup: Group) {
                            TODO("not implemented")
                        }

                        override fun onMute(mContact: Contact) {
                            // Storing the returned contact keeps the favorite, delete and
                            // lifecycle handlers working on the updated copy, and the recursive
                            // checkMute switches the icon and listener to the new state.
                            contact = mContact
                            checkMute(mContact)
                        }
                    })
                    .passObject(myContact)
                    .show(supportFragmentManager, "")
            }
        }else{
            findViewById<ImageView>(R.id.muteIconContact).setImageDrawable(getDrawable(R.drawable.ic_mute_notifications))
            findViewById<LinearLayout>(R.id.btnSilenceContact).setOnClickListener{
                // No dialog is shown on this path: the click calls delMute with the current
                // contact, after setting the same Contact callback as above.
                DialogMute()
                    .setCallback(object : DialogMute.Callback {
                        override fun onSave(name: String) {}

                        override fun onMute(mGroup: Group) {}

                        override fun onMute(mCntact: Contact) {
                            contact = mCntact
                            checkMute(mCntact)

                        }
                    })
                    .delMute(myContact,applicationContext)

            }


        }
    }

    /**
     * Main-looper handler for the reconnect retries; onPause removes every pending post, so
     * retries stop while the screen is not in front.
     */
    private val retryHandler = Handler(Looper.getMainLooper())

    /**
     * Connects and registers callbacks with SocketCalls and Utils only when there is no socket or
     * it is not connected. A check one second later disconnects a socket that is still unconnected
     * and calls connectSocket again, so the retry repeats every second until it connects or
     * onPause clears the handler.
     */
    fun connectSocket() {

        if (SocketCalls.instance!!.socketCalls == null || !SocketCalls.instance!!.socketCalls!!.connected()) {
            SocketCalls.instance!!.connect(this)
            SocketCalls.instance!!.setCallback(this)
            Utils.setCallback(this)
        }


        // Retry the connection after a second if the socket is still not connected
        retryHandler.postDelayed({
            if (SocketCalls.instance!!.socketCalls == null || !SocketCalls.instance!!.socketCalls!!.connected()) {
                SocketManager.disconnectSocket(SocketCalls.instance!!.socketCalls)
                connectSocket()
            }
        }, 1000)
    }

    /**
     * An empty list hides both the recycler and its arrow and returns before any adapter is set.
     * Otherwise the arrow toggles visibleGroups. That flag starts false, so the first tap always
     * shows the list with control_down, and the next tap hides it with control_right.
     */
    fun fillGroups(groupList: ArrayList<Group>) {
        if (groupList.size == 0) {
            findViewById<RecyclerView>(R.id.recyclerview_groups).visibility = View.GONE
            findViewById<ImageView>(R.id.imgToggleGroups).visibility = View.GONE
            return
        }
        findViewById<ImageView>(R.id.imgToggleGroups).setOnClickListener{
            if (visibleGroups) {
                findViewById<RecyclerView>(R.id.recyclerview_groups).visibility = View.GONE
                visibleGroups = false
                findViewById<ImageView>(R.id.imgToggleGroups).setImageResource(R.drawable.control_right)
            } else {
                findViewById<RecyclerView>(R.id.recyclerview_groups).visibility = View.VISIBLE
                visibleGroups = true
                findViewById<ImageView>(R.id.imgToggleGroups).setImageResource(R.drawable.control_down)
            }
        }
        val callback = object : AdapterGroups.Callback {
            override fun onClick(group: Group) {}
            override fun onFavorite(group: Group) {}
            override fun onCall(group: Group) {


                // The confirmation shows the group's first member, so users must be non-empty,
                // while the call itself goes to the group's own _id.
                DialogContact()
                    .setContact(group.users[0].user)
                    .setCallback(object : DialogContact.Callback {
                        override fun onCall() {
                            Utils.createCall(this@ContactActivity, group._id!!)
                        }
                    })
                    .show(supportFragmentManager, "")
            }
        }
        // This local adapter is separate from the groups field, which sharedFilesInCommon fills.
        val groups = AdapterGroups(groupList, callback, this)
        findViewById<RecyclerView>(R.id.recyclerview_groups).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerview_groups).adapter = groups
    }

    var groups: ArrayList<Group>? = null
    var visibleGroups: Boolean = false
    /**
     * Stores the groups for the more button, then requests the files shared in them. An empty
     * result hides the more button and shows the empty-files card; a non-empty one does the
     * reverse.
     */
    fun sharedFilesInCommon(gps: ArrayList<Group>) {

        val grp =
            SharedFilesGroup(
                gps,
                1,
                3
            )
        groups = gps
        HttpClient.instance(this)!!.create(Services::class.java)
            .getSharedFiles(grp)
            .enqueue(object : Callback<HttpResponse<ArrayList<File>>> {
                override fun onResponse(
                    call: Call<HttpResponse<ArrayList<File>>>,
                    response: Response<HttpResponse<ArrayList<File>>>
                ) {

                    val resp = response.body() ?: return
                    // The response replaces the app-wide list, and fillAdapter reads that list
                    // rather than the response, so the assignment has to come first.
                    MyApplication.filesShared = resp.`object` as ArrayList<File>
                    fillAdapter()
                    if (MyApplication.filesShared!!.size == 0) {
                        findViewById<LinearLayout>(R.id.btnMore).visibility = View.GONE
                        findViewById<CardView>(R.id.lnrEmptyFiles).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.btnMore).visibility = View.VISIBLE
                        findViewById<CardView>(R.id.lnrEmptyFiles).visibility = View.GONE

                    }
                }

                // On failure only the more button is hidden; the empty-files card keeps whatever
                // visibility it had.
                override fun onFailure(call: Call<HttpResponse<ArrayList<File>>>, t: Throwable) {
                    Log.i("BL", "failure", t)
                    findViewById<LinearLayout>(R.id.btnMore).visibility = View.GONE
                }
            })
    }

    private var adapter: AdapterLibrary? = null
    /**
     * Builds a new adapter over MyApplication.filesShared on each call, in a 3-column grid, and a
     * tap opens FileActivity with that file's id. It reads the shared list with !!, so the list
     * must already be set whenever this runs, including the call from onResume.
     */
    private fun fillAdapter() {
        val callback: AdapterLibrary.Callback = object : AdapterLibrary.Callback {
            override fun onSelectedFiles() {}
            override fun onClick(file: File) {
                val i = Intent(this@ContactActivity, FileActivity::class.java)
                i!!.putExtra("fileId", file._id.toString())
                startActivity(i)
            }
        }
        adapter = AdapterLibrary(MyApplication.filesShared!!, callback, this, null)
        findViewById<RecyclerView>(R.id.recyclerview_library).layoutManager =
            GridLayoutManager(
                this, 3
            )
        findViewById<RecyclerView>(R.id.recyclerview_library).adapter = adapter
    }

    /**
     * Set in onCreate and replaced by the mute callbacks; handlers read it with !!, so it must be
     * set before any of them runs.
     */
    private var contact: Contact? = null

    override fun onResume() {
        super.onResume()
        // Repeats the mute check so the icon reflects changes made while the screen was away.
        checkMute(contact!!)
        // The current socket is disconnected first so that connectSocket reconnects and registers
        // this activity as the callback again.
        SocketManager.disconnectSocket(SocketCalls.instance!!.socketCalls)
        connectSocket()
        fillAdapter()

    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every pending retry on this handler.
        retryHandler.removeCallbacksAndMessages(null)
    }

    override fun onRestart() {
        super.onRestart()
        // onResume follows and runs checkMute again; because the method rebinds its state each
        // time, the repeat is harmless.
        checkMute(contact!!)
    }

    private var dialogCall: DialogReceiveCall? = null

    /**
     * When the call is accepted, TwilioActivity opens with both the call id and the whole call as
     * JSON. When it is rejected, the toast is posted to the main looper so it shows on the UI
     * thread whichever thread delivers the event.
     */
    override fun handleCallAnswer(callAccepted: Boolean, call: com.gallerio.android.models.Call) {
        if (callAccepted) {
            val intent = Intent(this, TwilioActivity::class.java)
            intent.putExtra("callId", call._id)
            intent.putExtra("call", Gson().toJson(call))
            startActivity(intent)
        } else {
            try {
                Handler(Looper.getMainLooper()).post(Runnable {
                    MyToast
                        .makeText(this, getString(R.string.your_call_rejected), Toast.LENGTH_LONG)
                        .show()
                })

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var mDialogCalling: DialogCalling? = null

    /**
     * Works like handleCallAnswer but also dismisses the DialogCalling built in handleCalling, so
     * mDialogCalling must have been set there. In the rejected branch the dismiss runs before the
     * toast is posted.
     */
    override fun handleCallingAnswer(callAccepted: Boolean, call: com.gallerio.android.models.Call) {
        if (callAccepted) {
            val intent =
                Intent(this, TwilioActivity::class.java)
            intent.putExtra("callId", call._id)
            intent.putExtra("call", Gson().toJson(call))
            startActivity(intent)
            mDialogCalling!!.dismiss()
        } else {
            try {
                mDialogCalling!!.dismiss()
                Handler(Looper.getMainLooper()).post(Runnable {
                    MyToast
                        .makeText(this, getString(R.string.your_call_rejected), Toast.LENGTH_LONG)
                        .show()
                })

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Accepting stamps the current user's device id on the call before acceptCall; cancelling
     * sends rejectCall. The dialog is kept in dialogCall so that closeDialogCall can dismiss it
     * later.
     */
    override fun handleIncomingCall(call: ReceiveCall) {
        dialogCall = DialogReceiveCall()
            .setCallback(object : DialogReceiveCall.Callback {
                override fun onAccept() {
                    call.deviceId = MyApplication.user.deviceID
                    SocketCalls.instance!!.acceptCall(call)
                }

                override fun onCancel() {
                    SocketCalls.instance!!.rejectCall(call)
                }
            })
            .setCaller(call.caller!!)
        dialogCall!!.show(supportFragmentManager, "")
    }

    override fun closeDialogCall() {
        try {
            // A dialog that was never created or is already gone ends in the catch and is only
            // logged.
            dialogCall!!.dismiss()
        } catch (e: Exception) {
            Log.e("dialogCall", "dialogCall", e)
        }
    }

    /**
     * Shows DialogCalling with the first entry of callee.theOthers(). Any exception while building
     * or showing the dialog is printed, and the screen carries on without it.
     */
    override fun handleCalling(call: ReceiveCallGroup) {
        try {
            Log.i("handleCalling", "desde contactActivity")
            mDialogCalling = DialogCalling()
                .setCallback(object : DialogCalling.Callback {
                    override fun onCancel() {
                        // cancel is set on the group call before the copy is made, so the
                        // ReceiveCall sent to rejectCall carries cancel = true, with null as its
                        // third argument.
                        call.cancel = true
                        val receiveCall = ReceiveCall(
                            call.call,
                            call.caller,
                            null,
                            call.accept,
                            call.cancel,
                            call.deviceId
                        )
                        SocketCalls.instance!!.rejectCall(receiveCall)
                    }
                })
                .setCaller(call.callee!!.theOthers().get(0))

            Log.i("handleCalling", "3")
            mDialogCalling!!.show(supportFragmentManager, "")
            Log.i("handleCalling", "4")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun closeDialogCalling() {
        try {
            mDialogCalling!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Supplies the "contact" extra that onCreate parses. Because the contact travels as JSON,
         * only the fields Gson serialises reach the new screen. The shared view's transitionName
         * links it to the matching view for the scene transition.
         */
        fun launch(context: Activity, contact: Contact, sharedView: View) {
            val i = Intent(context, ContactActivity::class.java)
            i!!.putExtra("contact", Gson().toJson(contact))
            context.startActivity(
                i,
                ActivityOptions.makeSceneTransitionAnimation(
                    context,
                    sharedView,
                    sharedView.transitionName
                )
                    .toBundle()
            )
        }
    }
}
