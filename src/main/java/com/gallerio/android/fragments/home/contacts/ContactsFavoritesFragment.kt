/*
 * Shows the current user's favorite groups above their favorite contacts in one scrolling list,
 * with text search and per-row actions. Each onResume fetches the groups from the server. The
 * response replaces groupList and builds two adapters, one for groups from that list and one for
 * contacts from the shared MyApplication.contacts, joined by a ConcatAdapter. filterContactsGroup
 * narrows both adapters by a query and depends on that response having arrived, since the adapters
 * are null until then. Row callbacks open contact or group screens, start calls after a dialog
 * confirms, and delete a contact on the server.
 */
package com.gallerio.android.fragments.home.contacts

import android.content.Intent
import android.os.Bundle
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ConcatAdapter

import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.ContactActivity
import com.gallerio.android.activities.GroupActivity
import com.gallerio.android.adapters.AdapterContacts
import com.gallerio.android.adapters.AdapterContactsFavorites
import com.gallerio.android.adapters.AdapterGroups
import com.gallerio.android.dialogs.DialogCallGroup
import com.gallerio.android.dialogs.DialogContact
import com.gallerio.android.dialogs.DialogDeleteContact
import com.gallerio.android.models.AddUser
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactAddUser
import com.gallerio.android.models.Group
import com.gallerio.android.models.User
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import kotlinx.android.synthetic.main.fragment_favorites.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactsFavoritesFragment : androidx.fragment.app.Fragment() {

    /**
     * Set by fillAdapter on each group response and read by filterContactsGroup and the row
     * callbacks, so it is null until the first response.
     */
    var adapter: AdapterContactsFavorites? = null
    /**
     * Set by fillAdapterGroups on each group response; null until then, like adapter.
     */
    var adapterGroups: AdapterGroups? = null
    /**
     * Holds the group adapter followed by the contact adapter, and is replaced on each group
     * response.
     */
    private var concatAdapter: ConcatAdapter? = null
    private var services: Services? = null
    /**
     * Root view inflated in onCreateView; every later method reaches its views through it, so they
     * all assume onCreateView has already run.
     */
    private var v: View? = null
    /**
     * Groups from the last successful response; empty until then, so filtering before it finds no
     * groups.
     */
    private var groupList: ArrayList<Group> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_favorites, container, false)

        // The scroll container is sized to half the screen height and to full width, so a 1920 px
        // tall screen gives it 960 px.
        val height = resources.displayMetrics.heightPixels
        var params = v!!.nestedScrollContactsFavorite.layoutParams
        params.height = (height * 0.50).toInt()
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        v!!.nestedScrollContactsFavorite.layoutParams = params

        return v!!
    }

    /**
     * Builds the contact adapter from the favorite contacts in the shared list, sorted by full
     * name, and stores it in the field before returning it. An exception while building is
     * printed, and the field keeps whatever it held before.
     */
    private fun fillAdapter(): AdapterContactsFavorites {
        try {
            val callback = object : AdapterContactsFavorites.Callback {
                override fun onClick(contact: Contact, view: View) {
                    // From Lollipop on, the clicked view is passed to ContactActivity.launch;
                    // older versions start the activity with the contact serialized to JSON under
                    // the "contact" extra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ContactActivity.launch(activity!!, contact, view)
                    } else {
                        val intent = Intent(activity!!, ContactActivity::class.java)
                        intent.putExtra("contact", Gson().toJson(contact))
                        startActivity(intent)
                    }
                }

                override fun onDelete(contact: Contact, position: Int) {
                    DialogDeleteContact().setCallback(object : DialogDeleteContact.Callback {
                        override fun onDelete() {
                            // The row shows as deleted while the request runs. Once the server
                            // removes the contact it leaves the shared list, from which the tabs
                            // are rebuilt; a refused or failed request shows the row again.
                            contact.deleted = true
                            adapter!!.notifyItemChanged(position)
                            val restore = { contact.deleted = false; adapter!!.notifyItemChanged(position) }
                            HttpClient.instance(activity!!).create(Services::class.java).deleteContact(MyApplication.user!!._id!!, AddUser(ContactAddUser(MyApplication.user!!._id!!, contact.user)))
                                .enqueue(object : Callback<HttpResponse<User>> {
                                    override fun onResponse(call: Call<HttpResponse<User>>?, response: Response<HttpResponse<User>>?) {
                                        // Only a body whose error flag is exactly false counts as
                                        // success; a missing body or a null flag restores the row.
                                        // The filter compares by identity, so only this instance
                                        // leaves the shared list.
                                        if (response?.body()?.error == false) MyApplication.contacts = MyApplication.contacts!!.filter { it !== contact } else restore()
                                    }

                                    override fun onFailure(call: Call<HttpResponse<User>>?, t: Throwable?) = restore()
                                })
                        }
                    }).show(activity!!.supportFragmentManager, "")
                }

                override fun onFavorite(contact: Contact) {
                    Log.i("testUpdate", "--> contact")
                    // Redraws every contact row without rebuilding the list from the shared
                    // contacts; that rebuild happens on the next group response.
                    adapter!!.notifyDataSetChanged()
                }

                override fun onMessage(contact: Contact) {

                }

                override fun onCall(contact: Contact) {
                    // The call starts only after the dialog confirms, and it uses the contact's
                    // user id.
                    DialogContact().setContact(contact.user).setCallback(object : DialogContact.Callback {
                        override fun onCall() {
                            Utils.createCall(activity!!, contact.user._id!!)
                        }

                    }).show(activity!!.supportFragmentManager, "")
                }

            }

            adapter = AdapterContactsFavorites(MyApplication.contacts!!.filter { it.favorite }.sortedBy { it.user.fullName }, callback, activity!!)
        }catch (e:Exception){
            e.printStackTrace()
        }

        return adapter!!
    }

    /**
     * Applies one query to both lists, groups first. If either adapter is still null, the
     * exception is printed. When the null one is the group adapter, the contacts are left
     * unfiltered as well.
     */
    fun  filterContactsGroup(query: String){

        try{
            adapterGroups!!.animateTo(filterGroups(query))
            adapterGroups!!.notifyDataSetChanged()

            adapter!!.animateTo(filterContacts(query))
            adapter!!.notifyDataSetChanged()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    private fun fillContacts(adapter: AdapterContacts) {
        v!!.recyclerview_contacts.layoutManager = GridLayoutManager(activity, 1)
        v!!.recyclerview_contacts.adapter = adapter
    }

    /**
     * Each successful response replaces groupList and builds both adapters anew, so changes in the
     * shared contacts show up here as well. A failure is only logged, and the current list stays.
     */
    private fun getGroups() {
        HttpClient.instance(activity!!).create(Services::class.java).getUserGroups().enqueue(object : Callback<HttpResponse<ArrayList<Group>>> {
            override fun onResponse(call: Call<HttpResponse<ArrayList<Group>>>?, response: Response<HttpResponse<ArrayList<Group>>>?) {
                    try {
                        // A missing body or object makes a cast throw, which the catch below
                        // prints, leaving groupList and the shown list as they were.
                        groupList = (response?.body() as HttpResponse<ArrayList<Group>>).`object` as ArrayList<Group>
                        Log.i("mGroups", Gson().toJson(groupList))
                        // fillAdapterGroups must run after groupList is assigned. Its adapter
                        // comes first, so favorite groups sit above favorite contacts.
                        concatAdapter = ConcatAdapter(fillAdapterGroups(), fillAdapter())
                        v!!.recyclerview_contacts.adapter = concatAdapter
                        v!!.recyclerview_contacts.layoutManager = LinearLayoutManager(context!!)

                        // The empty state shows only when neither groups nor contacts have a row.
                        if (concatAdapter!!.itemCount==0)
                            v!!.lnr_empty_state_favs.visibility = View.VISIBLE
                        else
                            v!!.lnr_empty_state_favs.visibility = View.GONE
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("getGroups", Unit.toString())
                        e.printStackTrace()
                    }
            }

            override fun onFailure(call: Call<HttpResponse<ArrayList<Group>>>?, t: Throwable?) {
                Log.i("BL", "failure", t)
            }
        })
    }

    /**
     * Builds the group adapter over groups where some member entry is the current user with
     * favorite set to true, and stores it in adapterGroups before returning it.
     */
    private fun fillAdapterGroups(): AdapterGroups {

        try{
            val callback = object : AdapterGroups.Callback {
                override fun onCall(group: Group) {
                    DialogCallGroup().setGroup(group).setCallback(object : DialogCallGroup.Callback {
                        override fun onCall() {
                            // Calls with the group's id once the dialog confirms.
                            Utils.createCall(activity!!, group._id!!)
                        }

                    }).show(activity!!.supportFragmentManager, "")
                }

                override fun onFavorite(group: Group) {
                    Log.i("testUpdate", "--> group")

                    adapterGroups!!.notifyDataSetChanged()
                }

                override fun onClick(group: Group) {
                    val intent = Intent(activity!!, GroupActivity::class.java)
                    // The group travels to GroupActivity as JSON under the "group" extra.
                    intent.putExtra("group", Gson().toJson(group))
                    startActivity(intent)
                }

            }

            // Only groups the current user has marked as favorite
            adapterGroups = AdapterGroups(groupList.filter { it.users!!.any { it.favorite==true && it.user!!._id== MyApplication.user!!._id  } } as ArrayList<Group>, callback, activity!!)
        }catch (e:Exception){
            e.printStackTrace()
        }


        return adapterGroups!!
    }


    fun filterGroups(query: String): List<Group> {
        val lowerCaseQuery = query.toLowerCase()

        val filteredModelList = mutableListOf<Group>()

        val list = groupList.filter { it.users!!.any{ it.favorite==true && it.user!!._id== MyApplication.user!!._id  } }
        for (model in list) {
            var text = if (model.name!=null) {"${model.name} "} else {""}

            for (user in model.users!!){
                text += " ${user.user!!.fullName} ${user.user!!.email}"
            }

            val lowerCaseText = text.toLowerCase()
            if (lowerCaseText.contains(lowerCaseQuery)) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    fun filterContacts(query: String): List<Contact>{
        val lowerCaseQuery = query.toLowerCase()

        val filteredModelList = mutableListOf<Contact>()

        val list = MyApplication.contacts!!.filter { it.favorite }
        for (model in list) {
            val text = "${model.user.fullName}${model.user.email}${model.user.role}"
            val lowerCaseText = text.toLowerCase()
            if (lowerCaseText.contains(lowerCaseQuery)) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    /**
     * Fetches groups on every resume, which rebuilds both lists with the latest shared contacts.
     */
    override fun onResume() {
        super.onResume()

        Log.i("ONRESUME","FAVS")
        getGroups()


    }
}
