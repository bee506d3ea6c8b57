/*
 * Lets the user pick contacts to add, either to an existing group passed in the "group" extra or
 * to a group being created whose current picks arrive in the "membersDialog" extra. The contact
 * list comes from MyApplication.contacts and can be narrowed by the search box. Each tap goes
 * through addMember, which enforces a cap of three and rejects duplicates before showing the pick
 * in a horizontal strip. On confirm, an existing group is updated on the server and then locally.
 * A new group instead gets the picks back as a JSON result.
 */
package com.gallerio.android.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.SearchView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.custom.view.MyToast
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterAddMembers
import com.gallerio.android.adapters.AdapterAddMembersNewGroup
import com.gallerio.android.adapters.AdapterMembersAddedGroup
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
import java.util.Date

import kotlinx.android.synthetic.main.activity_add_member_group.*

import retrofit2.Call
import retrofit2.Response

class AddMembersGroupActivity : BaseActivity() {
    var group: Group? = null
    /**
     * Contacts currently shown in the list; search replaces it with a filtered copy and short
     * queries restore the full list. The `!!` throws when this activity is constructed if
     * MyApplication.contacts is null.
     */
    private var contacts = MyApplication.contacts!!
    private var query = ""
    /**
     * Used only when there is no group: these members are already chosen for the new group and
     * count toward the cap and the duplicate check.
     */
    private var membersDialog = arrayListOf<User>()
    /**
     * Holds either adapter type; fillContacts casts it according to whether group is null, so the
     * type must be built under the same condition.
     */
    private var adapter: Any? = null
    /**
     * Picks made on this screen, shared by addMember, the added-members strip and the confirm
     * action.
     */
    var members = arrayListOf<User>()
    private var callbackInterface : Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_member_group)
        val gson = Gson()
        // Gson returns null for a missing extra, which puts the screen in new-group mode.
        group = gson.fromJson(intent?.extras?.getString("group"), object : TypeToken<Group>() {}.type)
        if (group == null) {
            // In new-group mode the "membersDialog" extra is required; without it onCreate throws.
            membersDialog = gson.fromJson(intent?.extras?.getString("membersDialog") ?: throw NullPointerException(), object : TypeToken<ArrayList<User>>() {}.type)
        }
        // On a new instance members is still empty, so this hides the confirm button until the
        // first pick.
        if (members.size > 0) {
            btnAddUsers.visibility = View.VISIBLE
        } else {
            btnAddUsers.visibility = View.GONE
        }
        btnClose.setOnClickListener({ openGroupActivity() })
        btnAddUsers.setOnClickListener({ addMembers() })
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                // Only queries of three or more characters filter. For example, "an" shows every
                // contact, while "ann" runs searchUsers.
                if (query.length > 2) {
                    this@AddMembersGroupActivity.query = query
                    searchUsers(query)
                } else {
                    contacts = MyApplication.contacts!!
                    fillAdapter()
                }
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        searchView.setOnClickListener({
            searchView.isIconified = false
        })
        fillAdapter()
    }

    private fun openGroupActivity() {
        finish()
    }

    private fun searchUsers(query: String) {
        Log.i("query", query)
        // Matches case-insensitively against fullName, email and role joined with no separator, so
        // a query can also match across the join of two fields.
        val contacts = MyApplication.contacts!!.filter {
            val strResponse =
                (it.user.fullName + it.user.email + it.user.role).toLowerCase()
            strResponse.contains(query.toLowerCase())
        }
        if (contacts.isEmpty()) {
            lnrEmptySearch.visibility = View.VISIBLE
        } else {
            lnrEmptySearch.visibility = View.GONE
        }
        this.contacts = contacts
        fillAdapter()
    }

    private fun fillAdapter() {
        lnrEmptySearch.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
        try {
            // Rebuilds the adapter on every search change. It is sorted by fullName and gets the
            // group's current users, or the new group's earlier picks, so it can mark who is
            // already in.
            adapter = if (group != null) {
                AdapterAddMembers(
                    contacts.sortedBy { it.user.fullName },
                    group!!.users,
                    object : AdapterAddMembers.Callback {
                        override fun onAddUser(contact: User) {
                            addMember(contact)
                        }

                    }, this
                )
            } else {
                AdapterAddMembersNewGroup(
                    contacts.sortedBy { it.user.fullName },
                    membersDialog,
                    object : AdapterAddMembersNewGroup.Callback {
                        override fun onAddUser(contact: User) {
                            addMember(contact)
                        }

                    }, this
                )
            }
            fillContacts()
        } catch (e: Exception) {
            // Any failure here, including a failed cast in fillContacts, is only printed, and the
            // list keeps its previous adapter.
            e.printStackTrace()
        }
    }

    /**
     * Adds a tapped contact to members, or shows limit_reached when the add is refused.
     */
    private fun addMember(member: User) {
        if (group != null) {
            // For an existing group, a duplicate pick and a full group both end in the same toast.
            // For example, with 2 users in the group one pick is allowed (2 < 3), and a second is
            // refused (2 + 1 = 3).
            if (!memberExists(member) && (group!!.users.size + members.size) < 3) {
                members.add(member)
                btnAddUsers.visibility = View.VISIBLE
                fillAdapterMembersAdded()
            } else {
                MyToast.makeText(this, getString(R.string.limit_reached), Toast.LENGTH_SHORT).show()
            }
        } else {
            // For a new group, the cap counts earlier picks plus picks made here, and the
            // duplicate check looks in both lists.
            if ((members.size + membersDialog.size) < 3) {
                if (!memberExists(member) && !checkMemberInMembers(member)) {
                    btnAddUsers.visibility = View.VISIBLE
                    members.add(member)
                    fillAdapterMembersAdded()
                } else {
                    MyToast.makeText(this, getString(R.string.limit_reached), Toast.LENGTH_SHORT).show()
                }
            } else {
                MyToast.makeText(this, getString(R.string.limit_reached), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Rebuilds the strip's layout manager and adapter on each change. A delete removes by
     * position, hides the confirm button when nothing is left, and rebuilds again.
     */
    fun fillAdapterMembersAdded() {
        recyclerviewMembersAdded.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL, false
        )
        recyclerviewMembersAdded.adapter =
            AdapterMembersAddedGroup(members, object:AdapterMembersAddedGroup.Callback {
                override fun onDeleteMember(contact: User, position: Int) {
                    members.removeAt(position)
                    if (members.size == 0) {
                        btnAddUsers.visibility = View.GONE
                    }
                    fillAdapterMembersAdded()
                }
            }, this)
        // Scrolls to the last pick so the newest addition is in view.
        recyclerviewMembersAdded.scrollToPosition(members.size -1);
    }

    /**
     * Identity is by _id only, not by object equality.
     */
    private fun memberExists(memberSearch: User): Boolean {
        for (user in members) {
            if (user._id == memberSearch._id) {
                return true
            }
        }
        return false
    }

    private fun checkMemberInMembers(memberSearch: User): Boolean {
        for (user in membersDialog) {
            if (user._id == memberSearch._id) {
                return true
            }
        }
        return false
    }

    /**
     * Confirms the picks. An existing group is saved through addUsersGroup. A new group hands the
     * picks back to the caller instead.
     */
    private fun addMembers() {
        if (group != null) {
            HttpClient.instance(this@AddMembersGroupActivity).create(Services::class.java).addUsersGroup(
                group!!._id ?: throw NullPointerException(),
                members
            ).enqueue(object : retrofit2.Callback<HttpResponse<JsonObject>> {
                // Failures are logged and shown to the user; the screen stays open with the picks.
                override fun onFailure(call: Call<HttpResponse<JsonObject>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                    MyToast.makeText(this@AddMembersGroupActivity, t?.localizedMessage ?: "Could not add members", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<HttpResponse<JsonObject>>?,
                    response: Response<HttpResponse<JsonObject>>?) {
                    try {
                        // A missing body throws into the catch below, so nothing is shown to the
                        // user and the screen stays open.
                        val response = response?.body() ?: throw TypeCastException("null cannot be cast to non-null type com.gallerio.android.services.apiRetrofit.HttpResponse<com.google.gson.JsonObject>")
                        if (response.error == false) {
                            // The signed-in user is appended to members before the copy loop, so
                            // the local group also gets an entry for them.
                            members.add(MyApplication.user)
                            for (user in members) {
                                // Each entry holds a field-by-field copy of the user and a local
                                // timestamp formatted yyyyMMdd_HHmmss. It also holds the signed-in
                                // user's _id, which must be non-null or the loop throws.
                                group!!.users.add(UserGroup(
                                    User(
                                        user._id,
                                        user.hasSubscription,
                                        user.role,
                                        user.isDefeated,
                                        user.deleted,
                                        user.active,
                                        user.uidFirebase,
                                        user.fullName,
                                        user.email,
                                        user.photoURL,
                                        user._v,
                                        user.deviceID,
                                        user.status,
                                        user.planDuration
                                    ),
                                    SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()),
                                    null,
                                    MyApplication.user._id ?: throw NullPointerException(),
                                    false,
                                    Mute()
                                ))
                            }
                            // Closes only when error is false; a true or null error leaves the
                            // screen open without a message.
                            openGroupActivity()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } else {
            // In new-group mode the picks go back as JSON under "members" with RESULT_OK, and
            // onBackPressed finishes the activity.
            val i = Intent()
            i.putExtra("members", Gson().toJson(members))
            setResult(RESULT_OK, i)
            onBackPressed()
        }
    }

    /**
     * Sends an ADD_CONTACT notification from the signed-in user to the contact's _id. A null _id
     * throws before the request is made. Failures are only logged and the response is ignored.
     */
    private fun sendNotification(contact: UserAdd) {
        val notificationSend =
            SendNotification(Notification(null, MyApplication.user, contact._id ?: throw NullPointerException(), TypeNotification.ADD_CONTACT))
        HttpClient.instance(this@AddMembersGroupActivity).create(Services::class.java).createNotification(
            notificationSend
        ).enqueue(object : retrofit2.Callback<HttpResponse<Notification>> {
            override fun onFailure(call: Call<HttpResponse<Notification>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }

            override fun onResponse(call: Call<HttpResponse<Notification>>?, response: Response<HttpResponse<Notification>>?) {

            }
        })
    }

    private fun fillContacts() {
        // A one-column grid shows the contacts as a vertical list.
        recyclerviewAddMembers.layoutManager = GridLayoutManager(this, 1)
        if (group != null) {
            recyclerviewAddMembers.adapter = adapter as AdapterAddMembers
        } else {
            recyclerviewAddMembers.adapter = adapter as AdapterAddMembersNewGroup
        }
    }

    interface Callback {
        fun changeNameGroup(name: String)
    }

    /**
     * Stores the callback and returns this so the call can be chained.
     */
    fun setCallback(callback: Callback): AddMembersGroupActivity {
        this.callbackInterface = callback
        return this
    }
}
