/*
 * Shows a bottom sheet where the user searches for other users and adds them to the call
 * identified by callId. Typing more than three characters in the search box runs searchUsers,
 * which loads the results, sorts them by fullName and hands them to fillAdapter. Picking a result
 * goes through addMember into the members list, which appears as a horizontal strip. The add
 * button sends members to the server with addMembers, and on success copies them into group.users,
 * notifies the callback and dismisses. group and callId are read with !!, so they must be set
 * before searching or adding.
 */
package com.gallerio.android.dialogs

import android.util.Log
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.custom.font.RobotoMedium
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterAddMembersCall
import com.gallerio.android.adapters.AdapterMembersAdded
import com.gallerio.android.models.Group
import com.gallerio.android.models.Mute
import com.gallerio.android.models.Notification
import com.gallerio.android.models.SendNotification
import com.gallerio.android.models.User
import com.gallerio.android.models.UserAdd
import com.gallerio.android.models.UserGroup
import com.gallerio.android.models.enums.TypeNotification
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Response

/**
 * callback receives onAddContacts after a successful add. group supplies the existing users, which
 * the result adapter gets and which count toward the member cap. callId is required by addMembers.
 */
class DialogAddMembersVideoCall(var callback: Callback, var group: Group? = null, var callId: String? = null) : BottomSheetDialogFragment() {

    private var v: View? = null
    private var adapter: AdapterAddMembersCall? = null
    /**
     * Pending picks in the order they were chosen. They are sent to the server and then copied
     * into group.users, and they are never cleared here.
     */
    var members = ArrayList<UserAdd>()
    /**
     * Latest search results sorted by fullName. Each successful search replaces them.
     */
    private var contacts : List<UserAdd>? = ArrayList()
    /**
     * Last query text that passed the length check in onQueryTextChange.
     */
    private var query = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.dialog_add_members_video_call, container, false)
        v!!.findViewById<RobotoMedium>(R.id.btnClose).setOnClickListener { dismiss() }
        // The add button does nothing while members is empty, so the server request only goes out
        // with at least one pick.
        v!!.findViewById<RobotoMedium>(R.id.btnAddUsers).setOnClickListener {
            if(members.size > 0) {
                addMembers()
            }
        }

        v!!.findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
            // Only text of four or more characters starts a search, so "anna" searches but "ann"
            // does not. Shorter text leaves the current results on screen. Returning false leaves
            // the default SearchView handling in place.
            override fun onQueryTextChange(query: String): Boolean {
                if(query.length > 3) {
                    this@DialogAddMembersVideoCall.query = query
                    searchUsers(query)
                }
                return false
            }
        })

        // Tapping anywhere on the SearchView opens its text field instead of only the search icon.
        v!!.findViewById<SearchView>(R.id.searchView).setOnClickListener {
            v!!.findViewById<SearchView>(R.id.searchView).setIconified(false)
        }

        // Forces the sheet to the expanded state when shown, so the lists are not cut off at the
        // collapsed height.
        dialog!!.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behaviour = BottomSheetBehavior.from(bottomSheet)
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return v
    }

    private fun openGroupActivity() {
        dismiss()
    }

    /**
     * Asynchronous, and each qualifying keystroke enqueues a new request. Whichever response
     * arrives last sets contacts. A missing body or a null object returns early and keeps the
     * previous results.
     */
    private fun searchUsers(query: String) {
        Log.i("query", query)
        val retrofit = HttpClient.instance(activity!!).create(Services::class.java)
        val call = retrofit.searchUsers(query)
        call.enqueue(object : retrofit2.Callback<HttpResponse<ArrayList<UserAdd>>> {
            override fun onResponse(
                call: Call<HttpResponse<ArrayList<UserAdd>>>,
                response: Response<HttpResponse<ArrayList<UserAdd>>>
            ) {
                val result = response.body() ?: return
                contacts = result.getObject() ?: return
                contacts = contacts!!.sortedWith(compareBy { it.fullName })
                fillAdapter()
            }

            override fun onFailure(call: Call<HttpResponse<ArrayList<UserAdd>>>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

    /**
     * Shows the empty-state layout when there are no results. It then builds a new result adapter
     * from contacts and group.users, routing onAddUser to addMember. Any exception here, including
     * a null group, is printed and the list is not replaced.
     */
    private fun fillAdapter() {
        v!!.findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility = if(contacts!!.isEmpty()) View.VISIBLE else View.GONE
        try {
            adapter = AdapterAddMembersCall(contacts!!, group!!.users, object : AdapterAddMembersCall.Callback {
                override fun onAddUser(contact: UserAdd) {
                    addMember(contact)
                }
            }, activity!!)
            fillContacts()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ignores a user already picked (same _id) and any pick that would reach the cap. For example,
     * with 2 group users and 2 picks, 2 + 2 < 4 is false, so the pick is rejected. The strip is
     * rebuilt only when a pick is accepted.
     */
    private fun addMember(member: UserAdd) {
        // group members plus pending additions are capped at four
        if(!memberExists(member) && group!!.users.size + members.size < 4) {
            members.add(member)
            fillAdapterMembersAdded()
        }
    }

    /**
     * Rebuilds the layout manager and adapter on every change and scrolls to the newest pick.
     * Deleting removes by adapter position and rebuilds again, so positions always match members.
     */
    fun fillAdapterMembersAdded() {
        val layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.HORIZONTAL, false)
        v!!.findViewById<RecyclerView>(R.id.recyclerviewMembersAdded).layoutManager = layoutManager
        val adapter = AdapterMembersAdded(members, object : AdapterMembersAdded.Callback {
            override fun onDeleteMember(contact: UserAdd, position: Int) {
                this@DialogAddMembersVideoCall.members.removeAt(position)
                fillAdapterMembersAdded()
            }
        }, activity!!)
        v!!.findViewById<RecyclerView>(R.id.recyclerviewMembersAdded).adapter = adapter
        v!!.findViewById<RecyclerView>(R.id.recyclerviewMembersAdded).scrollToPosition(members.size - 1)
    }

    /**
     * Compares by _id only, so two UserAdd objects for the same user count as duplicates.
     */
    private fun memberExists(memberSearch: UserAdd): Boolean {
        for(member in members) {
            if(member._id == memberSearch._id) {
                return true
            }
        }

        return false
    }

    /**
     * Sends callId and all pending members in one request. Only a body with error == false updates
     * state: each pick becomes a UserGroup in group.users, stamped with the current UTC time and
     * MyApplication.user._id. After that the callback fires and the dialog closes. An error
     * response leaves the dialog open and the group unchanged. A missing body throws inside the
     * try and is only printed.
     */
    private fun addMembers() {
        val services = HttpClient.instance(activity!!).create(Services::class.java)
        val call = services.addUsersToCall(callId!!, members)
        call.enqueue(object : retrofit2.Callback<HttpResponse<JsonObject>> {

            override fun onResponse(call: Call<HttpResponse<JsonObject>>, response: Response<HttpResponse<JsonObject>>) {
                try {
                    val result = response.body()!!
                    if (result.error == false) {
                        for(add in this@DialogAddMembersVideoCall.members) {
                            group!!.users.add(
                                UserGroup(
                                    User(_id = add._id, fullName = add.fullName, hasSubscription = add.hasSubscription, role = add.role, isDefeated = add.isDefeated, deleted = add.deleted, active = add.active, uidFirebase = add.uidFirebase, email = add.email, photoURL = add.photoURL, _v = add._v, deviceID = add.deviceID, planDuration = add.planDuration, status = add.status),
                                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
                                    null,
                                    MyApplication.user._id!!,
                                    false,
                                    Mute()
                                )
                            )
                        }

                        callback.onAddContacts()
                        openGroupActivity()
                    }
                } catch(e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<HttpResponse<JsonObject>>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

    /**
     * Posts an ADD_CONTACT notification from the current user to contact._id. The response is
     * ignored and a failure is only logged.
     */
    private fun sendNotification(contact: UserAdd) {
        val user = MyApplication.user
        val notification = Notification(null, user, contact._id!!, TypeNotification.ADD_CONTACT)
        val sendNotification = SendNotification(notification)
        val retrofit = HttpClient.instance(activity!!).create(Services::class.java)
        val call = retrofit.createNotification(sendNotification)
        call.enqueue(object : retrofit2.Callback<HttpResponse<Notification>> {
            override fun onResponse(call: Call<HttpResponse<Notification>>, response: Response<HttpResponse<Notification>>) {}
            override fun onFailure(call: Call<HttpResponse<Notification>>, t: Throwable) {
                Log.i("BL", "failure", t)
            }
        })
    }

    interface Callback {
        fun onAddContacts()
    }

    /**
     * A one-column grid shows the adapter built in fillAdapter.
     */
    private fun fillContacts() {
        v!!.findViewById<RecyclerView>(R.id.recyclerviewAddMembers).layoutManager = GridLayoutManager(activity!!, 1)
        v!!.findViewById<RecyclerView>(R.id.recyclerviewAddMembers).adapter = adapter
    }

    /**
     * Setters return the dialog so calls can be chained before showing it.
     */
    fun setCallback(callback: Callback): DialogAddMembersVideoCall {
        this.callback = callback
        return this
    }

    fun setGroup(group: Group): DialogAddMembersVideoCall {
        this.group = group
        return this
    }

}
