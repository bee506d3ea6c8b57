/*
 * Shows a searchable, name-sorted list of the contacts held in MyApplication.contacts and opens a
 * conversation with the one the user taps. Each change to the query text drives the flow. A query
 * longer than two characters filters the full contact list into `contacts`, while a shorter one
 * restores the whole list. Either way, fillAdapter builds a fresh AdapterSearchContact and
 * fillContacts attaches it to the RecyclerView, and the empty-search layout is shown whenever the
 * current list is empty.
 */
package com.gallerio.android.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.custom.font.RobotoMedium
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterSearchContact
import com.gallerio.android.models.Contact
import com.gallerio.android.models.User
import com.gallerio.android.utils.Utils
import java.util.Locale

class SearchContactActivity : BaseActivity() {

    /**
     * Starts as the full shared contact list, is replaced by filter results, and is reset to the
     * full list when the query drops below three characters; the !! throws when the activity is
     * constructed if the shared list is null.
     */
    private var contacts: List<Contact>? = MyApplication.contacts!!

    private var query = ""

    /**
     * Held as Any and cast back to AdapterSearchContact in fillContacts, so it must be assigned
     * before that call.
     */
    private var adapter: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_contact)

        findViewById<RobotoMedium>(R.id.btnClose).setOnClickListener {
            finish()
        }

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                // Only queries of three or more characters filter: "jo" shows every contact, while
                // "joh" narrows the list.
                if (query.length > 2) {
                    this@SearchContactActivity.query = query
                    searchUsers(query)
                } else {
                    contacts = MyApplication.contacts!!
                    fillAdapter()
                }
                // Returning false leaves the SearchView free to apply its default handling of the
                // text change.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        findViewById<SearchView>(R.id.searchView).setOnClickListener {
            findViewById<SearchView>(R.id.searchView).isIconified = false
        }

        fillAdapter()
    }

    private fun searchUsers(query: String) {
        Log.i("query", this.query)
        val q = query.lowercase(Locale.getDefault())
        val result = arrayListOf<Contact>()
        // Name, email and role are joined with no separator before matching, so a query can span
        // the joins: fullName "Ann" followed by email "nabc@x" gives "annnabc@x…", which contains
        // "nnn".
        MyApplication.contacts!!.forEach { contact ->
            val searchString =
                "${contact.user.fullName}${contact.user.email}${contact.user.role}".lowercase(Locale.getDefault())
            if (searchString.contains(q)) {
                result.add(contact)
            }
        }


        if (result.size == 0) {
            findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility = View.GONE

        }
        contacts = result
        fillAdapter()
    }


    private fun fillAdapter() {
        findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility =
            if (contacts!!.isEmpty()) View.VISIBLE else View.GONE

        try {
            // Each rebuild sorts by full name, and the adapter receives that sorted copy rather
            // than `contacts` itself.
            this.adapter = AdapterSearchContact(contacts!!.sortedBy { it.user.fullName },
                object : AdapterSearchContact.Callback {
                    override fun onSelectUser(contact: User) {
                        // Tapping a row passes the user's id to Utils.createConversation and then
                        // closes the search; the !! throws if the id is null.
                        Utils.createConversation(this@SearchContactActivity, contact._id!!)
                        finish()

                    }
                }, this)

            fillContacts()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun fillContacts() {
        findViewById<RecyclerView>(R.id.recyclerviewAddMembers).layoutManager =
            GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.recyclerviewAddMembers).adapter =
            this.adapter as AdapterSearchContact
    }
}
