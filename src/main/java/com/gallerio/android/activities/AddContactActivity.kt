/*
 * Lets the signed-in user search for other users and add one as a contact. Typing more than three
 * characters saves the text as the current query and starts a remote search. Each result list is
 * sorted by full name and shown through a new adapter in a one-column grid. Tapping add on a row
 * posts a contact request. Only when the server reports no error does it show a confirmation
 * sheet, rerun the current search, and send both an invitation email and an ADD_CONTACT
 * notification.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SearchView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterAddContacts
import com.gallerio.android.dialogs.DialogBottomSheets
import com.gallerio.android.dialogs.DialogSendInvitations
import com.gallerio.android.models.AddUser
import com.gallerio.android.models.ContactAddUser
import com.gallerio.android.models.Notification
import com.gallerio.android.models.SendEmails
import com.gallerio.android.models.SendNotification
import com.gallerio.android.models.User
import com.gallerio.android.models.UserAdd
import com.gallerio.android.models.enums.TypeNotification
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddContactActivity : BaseActivity() {

    private var adapter: AdapterAddContacts? = null
    /**
     * Holds the last accepted search result, sorted by full name. It starts empty, so the
     * empty-search panel shows at launch.
     */
    private var contacts:List<UserAdd>?= arrayListOf()
    /**
     * Latest text sent to a search. Responses for any other text are dropped, so a slow reply
     * can't replace newer results.
     */
    private var query:String = ""

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_contacts)

        findViewById<ImageView>(R.id.btnClose).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })


        val searchView:SearchView = findViewById(R.id.searchView)

        searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {

                // Only texts of four or more characters search, e.g. "anna" searches but "ann"
                // does not. Shorter text leaves the previous results on screen.
                if (newText.length > 3) {

                    query = newText

                    searchUsers(newText)

                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        // Tapping anywhere on the search view expands it and opens its text field, not just the
        // icon.
        findViewById<SearchView>(R.id.searchView).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val searchView: SearchView = findViewById(R.id.searchView)
                searchView.isIconified = false
            }
        })

        // Checked once at creation, while the list is still empty, so the panel starts visible.
        findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility = if (contacts!!.isEmpty()) View.VISIBLE else View.GONE

        findViewById<LinearLayout>(R.id.btnAddContact).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(v: View?) {
                DialogSendInvitations().show(supportFragmentManager, "")
            }
        })


    }

    private  fun searchUsers(query: String) {

        Log.i("query", query)

        // Every caller passes a text longer than three characters, so this hides the empty-search
        // panel as soon as a search starts.
        findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility = if (contacts!!.isEmpty() && query.equals("")) View.VISIBLE else View.GONE

        HttpClient.instance(this)
            .create(Services::class.java).searchUsers(query)
            .enqueue(object: Callback<HttpResponse<ArrayList<UserAdd>>> {
                override fun onFailure(call: Call<HttpResponse<ArrayList<UserAdd>>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                }

                override fun onResponse(
                    call: Call<HttpResponse<ArrayList<UserAdd>>>?,
                    response: Response<HttpResponse<ArrayList<UserAdd>>>?
                ) {
                    // Ignores stale replies: after typing "anna" then "annab", a late reply for
                    // "anna" no longer matches the stored query and is discarded.
                    if (query != this@AddContactActivity.query) return
                    // A reply without a body, as on an error status, leaves the current list
                    // unchanged.
                    val response = response?.body() ?: return
                    this@AddContactActivity.contacts = response.`object` as ArrayList<UserAdd>
                    // Ascending by fullName; compareBy puts null names first.
                    contacts = contacts!!.sortedWith(compareBy({it.fullName}))
                    fillAdapter()
                }
            })
    }

    private  fun fillAdapter() {
        try {
            // A new adapter is built for each result, with its add action routed to addContact.
            // fillContacts then attaches it to the list.
            val callback:AdapterAddContacts.Callback = object:AdapterAddContacts.Callback{
                override fun onAddUser(contact: UserAdd) {
                    addContact(contact)
                }
            }

            adapter = AdapterAddContacts(contacts!!,callback,this@AddContactActivity)
            fillContacts()
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    private fun addContact(contact: UserAdd){

        // The request body pairs the signed-in user with the chosen contact.
        // MyApplication.user._id must be non-null for the call below.
        val addUser = ContactAddUser(MyApplication.user, contact)

        val body = AddUser(addUser)

        HttpClient.instance(this)
            .create(Services::class.java).addContact(MyApplication.user._id!!, body)
            .enqueue(object:
                Callback<HttpResponse<User>> {
                override fun onFailure(call: Call<HttpResponse<User>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                }
                override fun onResponse(
                    call: Call<HttpResponse<User>>?,
                    response: Response<HttpResponse<User>>?) {

                    try {
                        val response = response?.body() as HttpResponse<User>
                        // Comparing with false also rejects a null error flag, so only an explicit
                        // success shows the sheet. The rerun search refreshes the list with the
                        // current query.
                        if(response.error == false){
                            DialogBottomSheets().setMessage(getString(R.string.sended_invitation)).show(supportFragmentManager,"")
                            searchUsers(query)
                            sendEmailInvitationContact(contact)
                            sendNotification(contact)

                        }
                    } catch (e: Exception){}
                }
            })
    }

    private fun sendEmailInvitationContact(contact: UserAdd){
        val list:ArrayList<String> = arrayListOf()
        // A null email throws here. The try in addContact catches it, so the notification is
        // skipped as well.
        list.add(contact.email!!)

        val body = SendEmails(list, MyApplication.user)
        HttpClient.instance(this).create(Services::class.java).sendEmailInvitationContact(body)
            .enqueue(object: Callback<HttpResponse<ArrayList<String>>> {
                override fun onFailure(call: Call<HttpResponse<ArrayList<String>>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                }

                override fun onResponse(call: Call<HttpResponse<ArrayList<String>>>?, response: Response<HttpResponse<ArrayList<String>>>?) {

                }
            })
    }

    private fun sendNotification(contact: UserAdd){
        // Addressed from the signed-in user to the contact's _id. A null _id throws before any
        // request is sent.
        val notification = Notification(null, MyApplication.user, contact._id!!,
            TypeNotification.ADD_CONTACT)

        val sendNotification = SendNotification(notification)
        HttpClient.instance(this).create(Services::class.java).createNotification(sendNotification)
            .enqueue(object: Callback<HttpResponse<Notification>> {
                override fun onFailure(call: Call<HttpResponse<Notification>>?, t: Throwable?) {
                    Log.i("BL", "failure", t)
                }

                // Both replies are ignored, so a failed email or notification changes nothing on
                // screen.
                override fun onResponse(call: Call<HttpResponse<Notification>>?, response: Response<HttpResponse<Notification>>?) {

                }
            })
    }

    private fun fillContacts(){
        // One span lays the results out as a single-column list.
        val  gridLayoutManager = GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.recyclerviewAddContacts).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recyclerviewAddContacts).adapter = adapter
    }
}
