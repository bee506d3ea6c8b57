/*
 * Shows the current user's groups in a single-column list. The groups are reloaded from the web
 * service on every resume and again after the new-group dialog reports an addition. Each
 * successful fetch replaces groupList and rebuilds the adapter through fillAdapter. The text
 * filter also reads groupList, so it always searches the last fetched data. Item taps either open
 * a call-confirmation dialog or start GroupActivity with the group passed as JSON.
 */
package com.gallerio.android.fragments.home.contacts

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson
import com.gallerio.android.R
import com.gallerio.android.activities.GroupActivity
import com.gallerio.android.adapters.AdapterGroups
import com.gallerio.android.dialogs.DialogCallGroup
import com.gallerio.android.dialogs.DialogNewGroup
import com.gallerio.android.models.Group
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import kotlinx.android.synthetic.main.fragment_groups.view.*

import retrofit2.Call
import retrofit2.Response

class GroupsFragment : Fragment() {

    /**
     * Root view set in onCreateView; getGroups, fillAdapter and filter all dereference it with !!,
     * so they must not run before onCreateView.
     */
    private var v: View? = null
    private var groupList: ArrayList<Group> = ArrayList<Group>()
    /**
     * Null until the first successful fetch reaches fillAdapter; a filterGroup call before then
     * throws, and its catch only prints the trace.
     */
    private var adapter: AdapterGroups? = null
    var dialogNewGroup = DialogNewGroup()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_groups, container, false)

        v!!.btnCreateGroup.setOnClickListener {

            // The same dialog instance is reused on each tap, with its callback replaced before
            // every show; onGroupAdded refetches so the new group appears.
            dialogNewGroup.setCallback(object : DialogNewGroup.Callback {
                override fun onGroupAdded() {
                    getGroups()
                }

            }).show(activity!!.supportFragmentManager, "")

        }

        return v!!
    }

    override fun onResume() {
        super.onResume()
        // Refetching on each resume keeps the list current after returning from GroupActivity or
        // another screen.
        getGroups()
    }

    fun getGroups() {
        val webService = HttpClient.instance(activity!!).create(Services::class.java)
        val call = webService.getUserGroups()
        call.enqueue(object : retrofit2.Callback<HttpResponse<ArrayList<Group>>> {
            override fun onResponse(
                call: Call<HttpResponse<ArrayList<Group>>>?,
                response: Response<HttpResponse<ArrayList<Group>>>?
            ) {
                try {
                    // A null body, or a null `object` on the next line, makes the cast throw; the
                    // catch leaves groupList and the views unchanged.
                    val jResponse = response?.body() as HttpResponse<ArrayList<Group>>
                    groupList = jResponse.`object` as ArrayList<Group>
                    // The empty state is shown only for an empty result, for example 0 groups
                    // gives VISIBLE and 3 gives GONE.
                    v!!.lnr_empty_state.visibility =
                        if (groupList.size > 0) View.GONE else View.VISIBLE
                    fillAdapter()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("getGroups", Unit.toString())
                    e.printStackTrace()
                }

            }

            // A failed request is only logged, so the previously shown list stays in place.
            override fun onFailure(call: Call<HttpResponse<ArrayList<Group>>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })
    }

    private fun fillAdapter() {

        try {
            adapter = AdapterGroups(groupList, object : AdapterGroups.Callback {
                override fun onCall(group: Group) {
                    DialogCallGroup()
                        .setGroup(group)
                        .setCallback(object : DialogCallGroup.Callback {
                            override fun onCall() {
                                // Runs only after the user confirms in DialogCallGroup, passing
                                // the group's _id to Utils.createCall.
                                Utils.createCall(activity!!, group._id!!)
                            }
                        })
                        .show(activity!!.supportFragmentManager, "")
                }

                override fun onClick(group: Group) {
                    startActivity(
                        Intent(activity!!, GroupActivity::class.java)
                            .putExtra("group", Gson().toJson(group))
                    )
                }

                override fun onFavorite(group: Group) {

                }
            }, activity!!)
            val display = activity!!.windowManager.defaultDisplay
            // A span count of 1 makes the grid behave as a single column.
            v!!.recyclerview_groups.layoutManager = GridLayoutManager(activity, 1)
            v!!.recyclerview_groups.adapter = adapter
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun filterGroup(query: String) {
        try {
            adapter!!.animateTo(filter(query))
            adapter!!.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    /**
     * Filtering is case-insensitive over the group name plus every member's full name and email.
     * For example, a group "Team" with member "Ann Lee" yields the text "team  ann lee …", which a
     * query of "LEE" matches.
     */
    fun filter(query: String): List<Group> {
        var query = query
        query = query.toLowerCase()
        val filteredModelList = ArrayList<Group>()
        for (group in groupList) {
            var info = if (group.name != null) group.name + " " else ""
            for (user in group.users) {
                info = info + " " + user.user.fullName + " " + user.user.email
            }
            info = info.toLowerCase()
            if (info.contains(query)) {
                filteredModelList.add(group)
            }
        }
        // When no group matches, the search empty state replaces the create button; any match
        // restores the button.
        if (filteredModelList.size == 0) {
            v!!.search_empty_state.visibility = View.VISIBLE
            v!!.btnCreateGroup.visibility = View.GONE
        } else {
            v!!.search_empty_state.visibility = View.GONE
            v!!.btnCreateGroup.visibility = View.VISIBLE
        }
        return filteredModelList
    }
}
