/*
 * Shows the shared contact list from MyApplication.contacts in a one-column RecyclerView, with
 * add, call, open, delete and search actions. onCreateView inflates the layout and wires the add
 * buttons, and onResume then calls fillAdapter, which builds a new adapter over a name-sorted copy
 * of the shared list and attaches it through fillContacts. Deleting marks the row, asks the
 * server, and on success removes the contact from the shared list after one second and rebuilds;
 * on any error the mark is cleared. Search filters the shared list and hands the result to the
 * current adapter, so it relies on fillAdapter having run first.
 */
package com.gallerio.android.fragments.home.contacts

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.ContactActivity
import com.gallerio.android.adapters.AdapterContacts
import com.gallerio.android.dialogs.DialogContact
import com.gallerio.android.dialogs.DialogDeleteContact
import com.gallerio.android.dialogs.DialogSelectAddContact
import com.gallerio.android.models.AddUser
import com.gallerio.android.models.Contact
import com.gallerio.android.models.ContactAddUser
import com.gallerio.android.models.User
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import retrofit2.Call
import retrofit2.Response
import retrofit2.Callback as RetrofitCallback

class ContactsFragment : Fragment() {

    private lateinit var services: Services
    /**
     * A no-op default, so the fragment works even when no callback is set.
     */
    private var callback: Callback = object : Callback {
        override fun refreshContacts() {
        }
    }

    /**
     * Returns this so it can be chained right after the constructor.
     */
    fun setCallback(callback: Callback): ContactsFragment {
        this.callback = callback
        return this
    }

    /**
     * Root view, assigned in onCreateView; every later use dereferences it with !!, so those
     * methods must run after the view exists.
     */
    private var v: View? = null
    /**
     * Replaced on every fillAdapter call; the delete callbacks and filterContact use whichever
     * adapter is current.
     */
    private var adapter: AdapterContacts? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        services = HttpClient.instance(context!!).create(Services::class.java)
        v = inflater.inflate(R.layout.fragment_contacts, container, false)
        v!!.findViewById<View>(R.id.btnAddContact).setOnClickListener {
            var contact = DialogSelectAddContact()
            contact.show(activity!!.supportFragmentManager, "")
        }

        v!!.findViewById<View>(R.id.lnr_empty_state).setOnClickListener {
            var contact = DialogSelectAddContact()
            contact.show(activity!!.supportFragmentManager, "")
        }

        // MyApplication.contacts must already be non-null here, or the !! throws while the view is
        // created.
        v!!.findViewById<LinearLayout>(R.id.lnr_empty_state).visibility = if (MyApplication.contacts!!.isEmpty()) View.VISIBLE else View.GONE

        return v
    }

    /**
     * Any exception, such as a null shared list, is only printed.
     */
    internal fun fillAdapter() {
        Log.i("CONTACTACTIVITY", "fillAdapter -> ${com.google.gson.Gson().toJson(MyApplication.contacts!!)}")
        try {
            v!!.findViewById<LinearLayout>(R.id.lnr_empty_state).visibility = if (MyApplication.contacts!!.isEmpty()) View.VISIBLE else View.GONE
            MyApplication.contacts!!.sortedBy { it.user.fullName }
            // sortedBy returns a new list, so the shared list keeps its order and adapter
            // positions refer to this sorted copy.
            val contacts = MyApplication.contacts!!.sortedBy { it.user.fullName }
            adapter = AdapterContacts(contacts, object : AdapterContacts.Callback {

                override fun onCall(contact: Contact) {

                    var dialog = DialogContact().setContact(contact.user).setCallback(object : DialogContact.Callback {
                        override fun onCall() {
                            Utils.createCall(activity!!, contact.user._id!!)
                        }
                    })

                    dialog.show(activity!!.supportFragmentManager, "")
                }

                override fun onMessage(contact: Contact) {}

                override fun onClick(contact: Contact, view: View) {

                    // On API 21 and up the tapped view is passed to ContactActivity.launch; older
                    // devices get a plain intent carrying the contact as JSON under "contact".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ContactActivity.launch(activity!!, contact, view)
                    } else {
                        val intent = Intent(activity!!, ContactActivity::class.java)
                        intent.putExtra("contact", Gson().toJson(contact))
                        startActivity(intent)
                    }
                }

                override fun onFavorite(contact: Contact) {
                    // Only redraws the rows; nothing is sent to the server here.
                    adapter!!.notifyDataSetChanged()
                }

                override fun onDelete(contact: Contact, position: Int) {

                    DialogDeleteContact().setCallback(object : DialogDeleteContact.Callback {
                        override fun onDelete() {
                            // The row is marked and redrawn before the request, so the list shows
                            // the pending delete at once.
                            contact.deleted = true
                            adapter!!.notifyItemChanged(position)
                            deleteContact(contact, position)
                        }
                    }).show(activity!!.supportFragmentManager, "")
                }

            }, activity!!)
            fillContacts(adapter!!)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    internal fun deleteContact(contact: Contact, position: Int) {

        // The request body pairs the signed-in user's id with the contact's user.
        val param = AddUser(ContactAddUser(MyApplication.user!!._id!!, contact.user))

        HttpClient.instance(activity!!).create(Services::class.java).deleteContact(MyApplication.user!!._id!!, param)
                .enqueue(object : RetrofitCallback<HttpResponse<User>> {

                    override fun onResponse(call: Call<HttpResponse<User>>?,
                                            response: Response<HttpResponse<User>>?) {
                        try {
                            val base = response?.body()!!
                            // A null error flag takes the else branch and is treated as a failed
                            // delete.
                            if (base.error == false) {
                                // Retrofit delivers callbacks on the main thread on Android, so
                                // this Handler posts there; after 1000 ms the contact is dropped
                                // from the shared list and the adapter is rebuilt.
                                Handler().postDelayed({
                                    val list = MyApplication.contacts!!.toMutableList()
                                    // position belongs to the sorted adapter list, so remove by contact
                                    list.remove(contact)
                                    MyApplication.contacts = list
                                    fillAdapter()
                                }, 1000)

                            } else {
                                // Clears the mark so the row appears normal again.
                                contact.deleted = false
                                adapter!!.notifyItemChanged(position)

                            }
                        } catch (ex: Exception) {
                            // A null body makes the !! above throw and lands here, with the same
                            // rollback.
                            ex.printStackTrace()
                            contact.deleted = false
                            adapter!!.notifyItemChanged(position)

                        }

                    }

                    override fun onFailure(call: Call<HttpResponse<User>>?, t: Throwable?) {
                        Log.i("BL", "failure", t)
                        // Network or conversion failures get the same rollback as a server error.
                        contact.deleted = false
                        adapter!!.notifyItemChanged(position)
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on each resume picks up changes made to the shared list while the fragment
        // was hidden.
        fillAdapter()
    }

    private fun fillContacts(adapter: AdapterContacts) {
        try {
            // A span count of 1 makes the grid a single column.
            v!!.findViewById<RecyclerView>(R.id.recyclerview_contacts).layoutManager = GridLayoutManager(activity, 1)
            v!!.findViewById<RecyclerView>(R.id.recyclerview_contacts).adapter = adapter
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Case-insensitive substring match on fullName, email and role joined without separators, so a
     * match can span fields: a name ending "Li" followed by an email starting "sa" matches "lisa".
     * An empty query matches every contact. It also swaps the empty state and the add button
     * depending on whether anything matched.
     */
    fun filter(query: String): List<Contact> {
        val query = query.toLowerCase()

        val filteredModelList = ArrayList<Contact>()
        for (model in MyApplication.contacts!!) {
            val text = model.user.fullName + model.user.email + model.user.role
            if (text.toLowerCase().contains(query)) {
                filteredModelList.add(model)
            }
        }
        if (filteredModelList.size == 0) {
            v!!.findViewById<LinearLayout>(R.id.lnr_empty_state).visibility = View.VISIBLE
            v!!.findViewById<LinearLayout>(R.id.btnAddContact).visibility = View.GONE
        } else {
            v!!.findViewById<LinearLayout>(R.id.lnr_empty_state).visibility = View.GONE
            v!!.findViewById<LinearLayout>(R.id.btnAddContact).visibility = View.VISIBLE
        }
        return filteredModelList
    }

    fun filterContact(query: String) {
        try {
            // If no adapter has been built yet, the !! throws and the exception is only printed.
            adapter!!.animateTo(filter(query))
            adapter!!.notifyDataSetChanged()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * The single hook a host can supply through setCallback.
     */
    interface Callback {
        fun refreshContacts()
    }
}
