/*
 * Shows and edits one group of users. The group arrives as JSON in the launching intent, and the
 * server copy is fetched again on every resume. After each fetch, selectGroup fills the header and
 * the cover image, and it fills the member list once a status request for each member has
 * returned. Edits to the name, description, mute and image go back through the Retrofit Services
 * client. Removing a user goes through deleteGroup, which closes the screen when the removed user
 * is the signed-in one. The class also handles the socket call callbacks and keeps the incoming
 * and outgoing call dialogs in fields so that later callbacks can dismiss them.
 */
package com.gallerio.android.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.custom.view.MyToast
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterMembers
import com.gallerio.android.dialogs.DialogCallGroup
import com.gallerio.android.dialogs.DialogCalling
import com.gallerio.android.dialogs.DialogDeleteContact
import com.gallerio.android.dialogs.DialogEditDescriptionGroup
import com.gallerio.android.dialogs.DialogEditNameGroup
import com.gallerio.android.dialogs.DialogLeaveGroup
import com.gallerio.android.dialogs.DialogMenuGroup
import com.gallerio.android.dialogs.DialogMute
import com.gallerio.android.dialogs.DialogReceiveCall
import com.gallerio.android.dialogs.DialogSelectPhoto
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactStatus
import com.gallerio.android.models.File
import com.gallerio.android.models.Group
import com.gallerio.android.models.Mute
import com.gallerio.android.models.ReceiveCall
import com.gallerio.android.models.ReceiveCallGroup
import com.gallerio.android.models.SharedFilesGroup
import com.gallerio.android.models.User
import com.gallerio.android.models.WebRtcFileScreen
import com.gallerio.android.models.enums.TimeMute
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.socket.SocketCalls
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_group.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GroupActivity : BaseActivity(), SocketCalls.SocketCallsInterface {

    /**
     * Parsed from the intent in onCreate, then replaced by the server copy in reloadGroup or by
     * the dialog's copy in the mute callbacks. Methods here dereference it with !!, so it must be
     * set before any of them runs.
     */
    var group: Group? = null
    /**
     * Counts finished status requests in selectGroup, both successes and failures. It is reset to
     * zero at the start of each selectGroup run and compared against the member count.
     */
    var numContactStatus = 0
    /**
     * Appended as a query string to the group image URL. Glide keys its cache by URL, so a new
     * value after an image upload makes the next load skip the cached picture.
     */
    var timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)

        val gson = Gson()
        // The caller passes the group serialized as JSON under the "group" key, the same form that
        // addMembers sends to AddMembersGroupActivity.
        val str = intent?.extras?.getString("group")
        group = gson.fromJson(str, object : TypeToken<Group>() {}.type)

        imgClose.setOnClickListener {
            finish()
        }

        favsButton.setOnClickListener {
            Utils.setFavorite(group!!, findViewById(R.id.favsButtonImage), applicationContext, services)
        }

        btnCreateCall.setOnClickListener {
            DialogCallGroup().setGroup(group!!).setCallback(object : DialogCallGroup.Callback {
                override fun onCall() {
                    Utils.createCall(this@GroupActivity, group!!._id!!)
                }

            }).show(supportFragmentManager, "")
        }

        btnOpenChat.setOnClickListener {
            Utils.createConversation(this@GroupActivity, group!!._id!!)
        }

        btnNameGroup.setOnClickListener {
            // The dialog starts with the name currently shown. On save, both name views and the
            // model change locally before saveGroup sends the whole group, so the screen shows the
            // new name even if the request fails.
            DialogEditNameGroup().setNameGroup(txtNameGroup.text.toString()).setCallback(object : DialogEditNameGroup.Callback {
                override fun onSave(name: String) {
                    txtNameGroup.text = name
                    txtNameGroup2.text = name
                    group!!.name = name
                    saveGroup()
                }

            }).show(supportFragmentManager, "")
        }

        btnDescriptionGroup.setOnClickListener {
            // Same pattern for the description: setNameGroup receives the description text here,
            // and the saved value goes into group.description.
            DialogEditDescriptionGroup().setNameGroup(txtDescriptionGroup.text.toString()).setCallback(object : DialogEditDescriptionGroup.Callback {
                override fun onSave(name: String) {
                    txtDescriptionGroup.text = name
                    group!!.description = name
                    saveGroup()
                }

            }).show(supportFragmentManager, "")
        }

        lnrAddGroups.setOnClickListener {
            addMembers()
        }

        btnChangeImage.setOnClickListener {
            DialogSelectPhoto(false).setCallback(object : DialogSelectPhoto.CallbackImage {
                override fun onSaveImage(base64: String) {
                    // A fresh stamp is taken before the upload starts so that reloadImage, at the
                    // end of the upload chain, asks for a URL Glide has not cached.
                    timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                    uploadBase64(base64)
                }

            }).show(supportFragmentManager, "")
        }

        btnMoreFiles.setOnClickListener {
            val intent = Intent(this, FilesSharedActivity::class.java)
            // groups is serialized at click time; it holds only this screen's group, added a few
            // lines below.
            intent.putExtra("groups", Gson().toJson(groups))
            startActivity(intent)
        }

        // The first mute icon and silence-button listener come from the intent's copy of the
        // group; onResume repeats this after starting the reload.
        checkMute(group!!)

        // groups must be filled before getFilesShared, which wraps this list in its request body.
        groups = arrayListOf()
        groups.add(group!!)
        getFilesShared()


        val dialogMute = DialogMute()
        dialogMute.isMute(group!!, applicationContext)

        // Only the signed-in user's entry decides the star icon, and its favorite flag is read
        // with !!, so that entry must carry a value.
        for (userGroup in group!!.users) {
            if (userGroup.user._id == MyApplication.user._id!!) {
                if (userGroup.favorite!!) {
                    findViewById<ImageView>(R.id.favsButtonImage).setImageDrawable(
                        getDrawable(
                            R.drawable.ic_star_favorite
                        )
                    )
                } else {
                    findViewById<ImageView>(R.id.favsButtonImage).setImageDrawable(
                        getDrawable(
                            R.drawable.ic_star_border_vector
                        )
                    )
                }
            }
        }

        imgMenu.setOnClickListener {
            DialogMenuGroup().setCallback(object : DialogMenuGroup.Callback {
                override fun onAddFavorite() {
                    Utils.setFavorite(group!!, findViewById(R.id.favsButtonImage), applicationContext, services)
                }

                override fun onAddMembers() {
                    addMembers()
                }

                override fun onEmptyChat() {

                }

                // Leaving is done by removing the signed-in user through deleteGroup, whose
                // response handler then closes the activity.
                override fun onDelete() {
                    DialogLeaveGroup().setNameGroup(
                        txtNameGroup.text.toString()
                    ).setCallback(object : DialogLeaveGroup.Callback {
                        override fun onDelete() {
                            deleteGroup(MyApplication.user)
                        }

                    }).show(supportFragmentManager, "")
                }

            }).passGroup(group!!).show(supportFragmentManager, "")
        }

    }

    override fun onResume() {
        super.onResume()
        // reloadGroup is asynchronous, so the checkMute call below still sees the group held
        // before the reload; selectGroup redraws the header when the response arrives.
        reloadGroup()
        checkMute(group!!)
    }

    /**
     * Makes sure the signed-in user's membership has a Mute, then sets the bell icon and rebinds
     * btnSilenceGroup. When time is NONE, the button opens the mute dialog; otherwise it removes
     * the mute. The onMute callbacks store the returned group and call checkMute again, so the
     * icon and listener switch. The loop reads the group field, while the dialogs receive myGroup.
     */
    fun checkMute(myGroup: Group) {
        for (userGroup in group!!.users) {
            if (userGroup.user._id!! == MyApplication.user._id!!) {
                if (userGroup.mute == null) {
                    Log.i("probandoNone", Gson().toJson(userGroup.mute))
                    // A missing mute becomes an unmuted NONE entry stamped with the current UTC
                    // time in yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form. Only the local model changes
                    // here; nothing is sent.
                    userGroup.mute = Mute(false, TimeMute.NONE, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
                }
                if (userGroup.mute!!.time == TimeMute.NONE) {
                    findViewById<ImageView>(R.id.muteIconGroup).setImageDrawable(getDrawable(R.drawable.ic_bell))
                    // setOnClickListener replaces any earlier listener, so after repeated
                    // checkMute calls only the latest behaviour stays bound.
                    btnSilenceGroup.setOnClickListener {
                        DialogMute().setCallback(object : DialogMute.Callback {
                            override fun onSave(name: String) {
                                saveGroup()
                            }

                            override fun onMute(mGroup: Group) {
                                group = mGroup
                                checkMute(group!!)
                            }

                            override fun onMute(contact: Contact) {
                                TODO("not implemented")
                            }

                        }).passObject(myGroup).show(supportFragmentManager, "")
                    }
                } else {
                    findViewById<ImageView>(R.id.muteIconGroup).setImageDrawable(
                        getDrawable(
                            R.drawable.ic_mute_notifications
                        )
                    )
                    btnSilenceGroup.setOnClickListener {
                        // This dialog is never shown. delMute runs directly on myGroup, with the
                        // callback set here.
                        DialogMute().setCallback(object : DialogMute.Callback {

                            override fun onMute(mGroup: Group) {
                                group = mGroup
                                checkMute(group!!)
                            }

                            override fun onMute(contact: Contact) {

                            }

                            override fun onSave(name: String) {
                            }

                        }).delMute(myGroup, applicationContext)
                    }
                }
            }
        }
    }

    /**
     * Sends the entire current group object. The response is ignored and a failure is only logged,
     * so UI changes made before the call stay in place.
     */
    fun saveGroup() {
        services.saveGroup(group!!).enqueue(object : Callback<HttpResponse<Any>> {
            override fun onResponse(
                call: Call<HttpResponse<Any>>,
                response: Response<HttpResponse<Any>>
            ) {
            }

            override fun onFailure(call: Call<HttpResponse<Any>>, t: Throwable) {
                Log.d("BL", "onFailure user status: ${t.message}")

            }
        })
    }

    /**
     * Created by the property initializer during construction, with the activity as context.
     * Property initializers run before onCreate, so it is ready there even though it is declared
     * further down.
     */
    val services = HttpClient.instance(this).create(Services::class.java)

    /**
     * Removes exactly one user by wrapping it in a one-element list. Retrofit calls onResponse for
     * any HTTP reply, error statuses included, so the screen closes or reloads without checking
     * the result.
     */
    fun deleteGroup(user: User) {
        val list = arrayListOf<User>()
        list.add(user)
        services.removeUsersGroup(group!!._id!!, list).enqueue(object : Callback<HttpResponse<JsonObject>> {
            override fun onResponse(
                call: Call<HttpResponse<JsonObject>>,
                response: Response<HttpResponse<JsonObject>>
            ) {
                // Removing yourself means leaving, so the screen closes. Removing another member
                // reloads the group to refresh the list and the count.
                if (user._id == MyApplication.user._id) {
                    finish()
                } else {
                    reloadGroup()
                }
            }

            override fun onFailure(call: Call<HttpResponse<JsonObject>>, t: Throwable) {
                Log.d("BL", "onFailure remove group: ${t.message}")

            }
        })
    }

    /**
     * After onCreate it holds only this screen's group. It is the request body for the shared
     * files and is passed to FilesSharedActivity.
     */
    var groups = arrayListOf<Group>()

    /**
     * Fetches the group by id. The reply's object is a list, and its first element becomes the new
     * group before selectGroup redraws. An empty list or a missing body throws inside the inner
     * try and leaves the old group and views as they were.
     */
    private fun reloadGroup() {
        try {
            services.getGroup(group!!._id!!).enqueue(object : Callback<HttpResponse<ArrayList<Group>>> {
                override fun onResponse(
                    call: Call<HttpResponse<ArrayList<Group>>>,
                    response: Response<HttpResponse<ArrayList<Group>>>
                ) {
                    try {
                        val resp = response.body() as HttpResponse<ArrayList<Group>>
                        group = (resp.`object` as ArrayList<Group>)[0]
                        selectGroup()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<HttpResponse<ArrayList<Group>>>, t: Throwable) {
                    Log.d("BL", "onFailure group: ${t.message}")

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun addMembers() {
        val intent = Intent(this, AddMembersGroupActivity::class.java)
        intent.putExtra("group", Gson().toJson(group))
        startActivity(intent)
    }

    private fun selectGroup() {
        // For a three-user group, both count views show "3" followed by the localized members
        // string.
        txtNumMermers.text = "${group!!.users.size} ${getString(R.string.members)}"
        txtNumMermers2.text = "${group!!.users.size} ${getString(R.string.members)}"
        txtNameGroup.text = group!!.name
        txtDescriptionGroup.text = group!!.description
        // The add-members row is hidden only at exactly four users: with 3 users it shows, with 4
        // it hides.
        lnrAddGroups.visibility = if (group!!.users.size == 4) View.GONE else View.VISIBLE

        numContactStatus = 0

        // Unnamed groups show the members' names instead
        if (group!!.name == null) {
            // The text starts empty because setText(null) clears the view. k puts a separator
            // before every name except the first, so users A, B and C give "A, B, C".
            var k = false
            for (userGroup in group!!.users) {
                txtNameGroup.text = "${txtNameGroup.text.toString()}${if (k) ", " else ""}${userGroup.user.fullName}"
                k = true
            }
        }
        // Copied after the fallback so that the second name view also shows member names for
        // unnamed groups.
        txtNameGroup2.text = txtNameGroup.text

        Glide.with(this).load("${Utils.hostVersion}Group/image/${group!!._id}?${timeStamp}")
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(imgGroup)


        // Emptied before the requests start. Contacts are added in the order the responses arrive,
        // not in member order.
        contacts = arrayListOf()
        for (userGroup in group!!.users) {
            services.userStatus(userGroup.user._id!!).enqueue(object : Callback<HttpResponse<String>> {
                override fun onResponse(
                    call: Call<HttpResponse<String>>,
                    response: Response<HttpResponse<String>>
                ) {
                    // Any status string other than the three known ones, or a missing body, maps
                    // to OFFLINE.
                    val status = when (response.body()?.`object`) {
                        "offline" -> ContactStatus.OFFLINE
                        "online" -> ContactStatus.ONLINE
                        "away" -> ContactStatus.AWAY
                        else -> ContactStatus.OFFLINE
                    }
                    contacts.add(Contact(userGroup.user, "", "", "", status, false, userGroup.invitedBy))
                    numContactStatus++

                    // The member list is built once every status request has finished
                    if (numContactStatus == group!!.users.size) {
                        fillAdapterMembers()
                    }
                }

                override fun onFailure(call: Call<HttpResponse<String>>, t: Throwable) {
                    Log.d("BL", "onFailure user status: ${t.message}")
                    // A failed request still counts toward the total, so the list is built anyway,
                    // just without that member. For example, three members with one failure give a
                    // two-row list.
                    numContactStatus++
                    if (numContactStatus == group!!.users.size) {
                        fillAdapterMembers()
                    }
                }
            })
        }
    }

    var contacts = arrayListOf<Contact>()

    /**
     * Sets a new layout manager and adapter on each call. Deleting a member asks for confirmation,
     * then removes that user through deleteGroup, which reloads the group.
     */
    fun fillAdapterMembers() {
        recyclerViewMembers.layoutManager = LinearLayoutManager(this)
        recyclerViewMembers.adapter = AdapterMembers(contacts, this@GroupActivity,
            object : AdapterMembers.Callback {
                override fun onDeleteMember(contact: Contact, position: Int) {
                    DialogDeleteContact().setMessage(
                        getString(R.string.delete_member_message)
                    ).setTitle(
                        getString(R.string.delete_contact_question)
                    ).setCallback(
                        object : DialogDeleteContact.Callback {
                            override fun onDelete() {
                                deleteGroup(contact.user)
                            }

                        }
                    ).show(supportFragmentManager, "")
                }

            })
    }


    /**
     * First step of the image change. The image is uploaded under the signed-in user's id,
     * groupSetImage attaches the returned file id to the group, and reloadImage then fetches the
     * image with the current timeStamp.
     */
    fun uploadBase64(base64: String) {
        services.uploadBase64(MyApplication.user._id!!, base64)
            .enqueue(object : Callback<HttpResponse<WebRtcFileScreen>> {
                override fun onResponse(
                    call: Call<HttpResponse<WebRtcFileScreen>>,
                    response: Response<HttpResponse<WebRtcFileScreen>>
                ) {
                    // With a null body the group image is not updated.
                    response.body()?.`object`?.let { groupSetImage(it) }
                }

                override fun onFailure(call: Call<HttpResponse<WebRtcFileScreen>>, t: Throwable) {
                    Log.w("errort", "uploadBase64", t)
                }
            })
    }

    private fun groupSetImage(file: WebRtcFileScreen) {
        services.groupSetImage(group!!._id!!, file._id).enqueue(object : Callback<HttpResponse<JsonObject>> {
            override fun onResponse(
                call: Call<HttpResponse<JsonObject>>,
                response: Response<HttpResponse<JsonObject>>
            ) {
                try {
                    reloadImage()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<HttpResponse<JsonObject>>, t: Throwable) {
                Log.w("errort", "shareFile", t)
            }
        })
    }

    /**
     * Uses the same URL form as selectGroup. Only the timeStamp set in the photo callback differs,
     * and that is what forces a fresh download.
     */
    private fun reloadImage() {
        Log.i("reloadImage", "${Utils.hostVersion}Group/image/${group!!._id}?${timeStamp}")
        Glide.with(this).load("${Utils.hostVersion}Group/image/${group!!._id}?${timeStamp}")
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(imgGroup)
    }

    /**
     * The result goes to MyApplication.filesShared, an application-wide field, so other screens
     * read this group's list after the call. A null response or body leaves that field unchanged.
     */
    private fun getFilesShared() {
        try {
            val sharedFiles = SharedFilesGroup(groups)
            services.getSharedFiles(sharedFiles).enqueue(object : Callback<HttpResponse<ArrayList<File>>> {
                override fun onResponse(
                    call: Call<HttpResponse<ArrayList<File>>>?,
                    response: Response<HttpResponse<ArrayList<File>>>?
                ) {
                    val resp = response?.body() ?: return
                    MyApplication.filesShared = resp.`object` as ArrayList<File>
                    txtNumFilesShared.text = "${MyApplication.filesShared!!.size} ${getString(R.string.files_shared_group)}"
                    // This only disables the button; nothing here enables it again when a later
                    // count is non-zero.
                    if (MyApplication.filesShared!!.size == 0) {
                        btnMoreFiles.isEnabled = false
                    }
                }

                override fun onFailure(call: Call<HttpResponse<ArrayList<File>>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

     /**
      * An accepted call opens TwilioActivity with the call id and the full call as JSON; a
      * rejected one shows a long toast.
      */
     override fun handleCallAnswer(callAccepted: Boolean, call: com.gallerio.android.models.Call) {
        if (callAccepted) {
            val intent = Intent(this, TwilioActivity::class.java)
            intent.putExtra("callId", call._id)
            intent.putExtra("call", Gson().toJson(call))
            startActivity(intent)

        } else {
            try {
                // Posting to the main looper shows the toast on the UI thread, whichever thread
                // delivers this callback.
                Handler(Looper.getMainLooper()).post {
                    val myToast = MyToast.makeText(
                        this,
                        getString(R.string.your_call_rejected),
                        Toast.LENGTH_LONG
                    )
                    myToast.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Set by handleCalling. handleCallingAnswer and closeDialogCalling dismiss it through this
     * field, so they expect handleCalling to have run first.
     */
    private var dialogCalling: DialogCalling? = null

    override fun handleCallingAnswer(callAccepted: Boolean, call: com.gallerio.android.models.Call) {
        if (callAccepted) {
            val intent = Intent(this, TwilioActivity::class.java)
            intent.putExtra("callId", call._id)
            intent.putExtra("call", Gson().toJson(call))
            startActivity(intent)
            dialogCalling!!.dismiss()

        } else {
            try {
                dialogCalling!!.dismiss()
                Handler(Looper.getMainLooper()).post {
                    val myToast = MyToast.makeText(
                        this,
                        getString(R.string.your_call_rejected),
                        Toast.LENGTH_LONG
                    )
                    myToast.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Holds the incoming-call dialog so that closeDialogCall can dismiss it. Each new incoming
     * call replaces the reference.
     */
    private var dialogCall: DialogReceiveCall? = null

    override fun handleIncomingCall(call: ReceiveCall) {
        dialogCall = DialogReceiveCall().setCallback(object : DialogReceiveCall.Callback {
            override fun onAccept() {
                // The call is stamped with this device's ID before it is accepted; a rejection
                // sends the call unchanged.
                call.deviceId = MyApplication.user.deviceID
                SocketCalls.instance.acceptCall(call)
            }

            override fun onCancel() {
                SocketCalls.instance.rejectCall(call)
            }

        }).setCaller(call.caller!!)
        dialogCall!!.show(supportFragmentManager, "")
    }

    override fun closeDialogCall() {
        try {
            // If no dialog has been created, the !! throws. That exception, like any thrown by
            // dismiss, is logged rather than passed on.
            dialogCall!!.dismiss()
        } catch (e: Exception) {
            Log.e("dialogCall", "dialogCall", e)
        }
    }

    /**
     * Shows the outgoing-call dialog with the first entry of callee.theOthers() as the caller. Any
     * exception while building or showing it is swallowed, so dialogCalling may stay unset.
     */
    override fun handleCalling(call: ReceiveCallGroup) {
        try {
            dialogCalling = DialogCalling().setCallback(object : DialogCalling.Callback {

                override fun onCancel() {
                    // The outgoing group call is rejected by setting cancel to true and copying
                    // its fields into a ReceiveCall, with null as the third argument.
                    call.cancel = true
                    SocketCalls.instance.rejectCall(
                        ReceiveCall(
                            call.call,
                            call.caller,
                            null,
                            call.accept,
                            call.cancel,
                            call.deviceId
                        )
                    )
                }

            }).setCaller(call.callee!!.theOthers()[0])
            dialogCalling!!.show(supportFragmentManager, "")
        } catch (e: Exception) {

        }
    }

    override fun closeDialogCalling() {
        try {
            dialogCalling!!.dismiss()
        } catch (e: Exception) {

        }
    }


}
