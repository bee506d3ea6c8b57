/*
 * Lets the user search the groups returned by the getUserGroups web call and opens a conversation
 * for the chosen group. getGroups fetches the groups asynchronously into allGroups. When the
 * response arrives, it either reapplies the current query if that query is longer than two
 * characters, or it shows every group. searchUsers filters allGroups by display name into
 * `groups`, and fillAdapter rebuilds a name-sorted AdapterSearchGroup and attaches it through
 * fillContacts. Every query change shorter than three characters triggers a new fetch, and the
 * screen reuses the contact-search layout.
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
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterSearchGroup
import com.gallerio.android.models.Group
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils
import java.util.Locale
import kotlin.Unit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchGroupActivity : BaseActivity() {

    /**
     * Holds the latest query text; the network callback reads it to decide whether to filter the
     * fetched groups or show them all.
     */
    private var query = ""

    /**
     * Holds the groups currently displayed; the list stays empty until a fetch or a search fills
     * it.
     */
    private var groups: List<Group>? = arrayListOf()

    /**
     * Holds the complete result of the latest fetch and is replaced on each successful response.
     */
    private var allGroups: List<Group> = arrayListOf()

    private var adapter: Any? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_contact)

        // The fetch starts before the listeners are set, and its callback arrives later, so
        // fillAdapter at the end of onCreate first shows the empty list.
        getGroups()


        findViewById<RobotoMedium>(R.id.btnClose).setOnClickListener {
            finish()
        }

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                if (query.length > 2) {
                    this@SearchGroupActivity.query = query
                    searchUsers(query)
                } else {
                    // The short query is still stored, so a fetch that completes later shows all
                    // groups instead of reapplying an older, longer query.
                    this@SearchGroupActivity.query = query
                    getGroups()
                    // This rebuild uses the current `groups`; the refreshed list appears once
                    // getGroups' callback calls fillAdapter again.
                    fillAdapter()
                }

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

    private fun getGroups(){
        HttpClient.instance(this).create(Services::class.java)
            .getUserGroups().enqueue(object :
                Callback<HttpResponse<ArrayList<Group>>> {
                override fun onResponse(
                    call: Call<HttpResponse<ArrayList<Group>>>?,
                    response: Response<HttpResponse<ArrayList<Group>>>?
                ) {
                    try {
                        // A null body makes this cast throw, and the catch below logs it; the same
                        // happens if getObject does not return an ArrayList.
                        val resp = response?.body() as HttpResponse<ArrayList<Group>>
                        this@SearchGroupActivity.allGroups = resp.getObject() as ArrayList<Group>
                        // If the user typed three or more characters while the request was
                        // running, the new data is filtered by that query instead of being shown
                        // whole.
                        if (this@SearchGroupActivity.query.length > 2) {
                            searchUsers(this@SearchGroupActivity.query)
                            return
                        }
                        this@SearchGroupActivity.groups = this@SearchGroupActivity.allGroups
                        findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility =
                            if (this@SearchGroupActivity.groups!!.size > 0) View.GONE else View.VISIBLE

                        fillAdapter()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("getGroups", Unit.toString())
                        e.printStackTrace()
                    }
                }

                override fun onFailure(
                    call: Call<HttpResponse<ArrayList<Group>>>?,
                    t: Throwable?
                ) {
                    // On failure only a log entry is written, and the displayed list is left
                    // unchanged.
                    Log.i("BL", "failure", t)
                }
            })
    }

    private fun searchUsers(query: String) {
        val q = query.lowercase(Locale.getDefault())
        val result = arrayListOf<Group>()
        // Filters the full set of loaded groups, and `groups` is then replaced by the result.
        allGroups.forEach { contact ->
            val searchString = contact.displayName().lowercase(Locale.getDefault())
            // Matching uses only the display name, lowercased in the default locale on both sides:
            // "des" matches "Design Team".
            if (searchString.contains(q)) {
                result.add(contact)
            }
        }

        if (result.size == 0) {
            findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility = View.GONE

        }
        groups = result
        fillAdapter()
    }


    private fun fillAdapter() {
        findViewById<LinearLayout>(R.id.lnrEmptySearch).visibility =
            if (groups!!.isEmpty()) View.VISIBLE else View.GONE
        try {
            // Rows are ordered by `name`, whereas filtering uses displayName().
            this.adapter = AdapterSearchGroup(groups!!.sortedBy { it.name },
                object : AdapterSearchGroup.Callback {
                    override fun onSelectGroup(contact: Group) {
                        // Selecting a group passes the group's id to Utils.createConversation and
                        // closes the search; the !! throws if the id is null.
                        Utils.createConversation(this@SearchGroupActivity, contact._id!!)
                        finish()

                    }
                }, this)

            fillContacts()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun fillContacts() {
        // A one-column GridLayoutManager is set again on every rebuild before the adapter is
        // attached.
        findViewById<RecyclerView>(R.id.recyclerviewAddMembers).layoutManager =
            GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.recyclerviewAddMembers).adapter =
            this.adapter as AdapterSearchGroup
    }
}
