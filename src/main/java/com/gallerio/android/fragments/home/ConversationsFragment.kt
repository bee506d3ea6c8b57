/*
 * Shows the user's conversations from the shared MyApplication.conversations list and keeps that
 * list current from the conversations API. Page 1 is fetched on every resume and on each
 * msgNotification broadcast, and later pages are fetched as the list scrolls. Every answer
 * rewrites the shared list, then showConversations pushes it to the adapter and toggles the
 * empty-state view. Tapping a row opens ChatActivity; the more button opens a menu that works on
 * the conversation's group and, for two-member groups, the matching contact.
 */
package com.gallerio.android.fragments.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.custom.view.EndlessRecyclerViewScrollListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.gallerio.android.MyApplication
import com.gallerio.android.R
import com.gallerio.android.activities.ChatActivity
import com.gallerio.android.activities.ContactActivity
import com.gallerio.android.activities.GroupActivity
import com.gallerio.android.adapters.AdapterConversations
import com.gallerio.android.dialogs.DialogMenuChat
import com.gallerio.android.dialogs.DialogMute
import com.gallerio.android.dialogs.DialogNewChat
import com.gallerio.android.models.Contact
import com.gallerio.android.models.Conversation
import com.gallerio.android.models.Group
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.apiRetrofit.HttpResponse
import com.gallerio.android.services.web.Services
import com.gallerio.android.utils.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Chat tab: the user's conversations, a page at a time (kept in MyApplication.conversations),
 * reloaded when a chat notification arrives.
 */
class ConversationsFragment : Fragment() {

    /**
     * Passed with every request as the page size; page numbers come from the scroll listener, or
     * are 1 for a full reload.
     */
    private val pageSize = 20
    /**
     * Null until onCreateView runs, which lets showConversations skip answers that arrive before
     * the view exists.
     */
    private var v: View? = null
    private var adapter: AdapterConversations? = null

    /**
     * HomeActivity broadcasts "msgNotification" for every chat message notification.
     */
    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadConversations(1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_conversations, container, false)

        val layoutManager = LinearLayoutManager(activity)
        val recycler = v!!.findViewById<RecyclerView>(R.id.recyclerConversations)
        // The adapter starts on the cached list and is handed the stored user id; null
        // conversations from its callbacks are ignored.
        adapter = AdapterConversations(MyApplication.conversations, Utils.getString(activity!!, "_id"), object : AdapterConversations.Callback {
            override fun onClick(conversation: Conversation?) {
                openConversation(conversation ?: return)
            }

            override fun onMore(conversation: Conversation?) {
                showMenu(conversation ?: return)
            }

            override fun onDelete(conversation: Conversation?) {
                // The API has no route to delete a conversation.
            }
        }, activity!!)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Pages from the scroll listener go straight to loadConversations, which only
                // merges them unless the page is 1.
                loadConversations(page)
            }
        })

        v!!.findViewById<FloatingActionButton>(R.id.btnNewChat).setOnClickListener {
            DialogNewChat().show(activity!!.supportFragmentManager, "")
        }
        // Shows the cached list at once; fresh data arrives when onResume loads page 1.
        showConversations()
        return v
    }

    override fun onResume() {
        super.onResume()
        // The receiver lives only between onResume and onPause, so notifications while paused are
        // not heard; the reload here catches up.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(msgReceiver, IntentFilter("msgNotification"))
        loadConversations(1)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(msgReceiver)
    }

    /**
     * Page 1 replaces the list; later pages add the conversations not yet listed.
     */
    private fun loadConversations(page: Int) {
        // A detached fragment has no activity, so no request is made.
        val context = activity ?: return
        HttpClient.instance(context).create(Services::class.java).conversations(pageSize, page)
            .enqueue(object : Callback<HttpResponse<ArrayList<Conversation>>> {
                override fun onResponse(call: Call<HttpResponse<ArrayList<Conversation>>>, response: Response<HttpResponse<ArrayList<Conversation>>>) {
                    // A missing body or object leaves the list as it was.
                    val list = response.body()?.getObject() ?: return
                    if (page == 1) {
                        // A fresh copy replaces the shared list, dropping any later pages loaded
                        // before.
                        MyApplication.conversations = ArrayList(list)
                    } else {
                        // Merging by _id skips rows already present, e.g. if a new message shifts
                        // one conversation from page 1 onto page 2.
                        val ids = MyApplication.conversations.map { it._id }
                        MyApplication.conversations.addAll(list.filter { it._id !in ids })
                    }
                    showConversations()
                }

                override fun onFailure(call: Call<HttpResponse<ArrayList<Conversation>>>, t: Throwable) {
                    // Failures are only logged; the shown list stays unchanged.
                    Log.i("ConversationsFragment", "conversations failure", t)
                }
            })
    }

    private fun showConversations() {
        val view = v ?: return
        // The list is passed again because a page-1 load swaps the MyApplication.conversations
        // reference the adapter was built with.
        adapter?.setConversations(MyApplication.conversations)
        adapter?.notifyDataSetChanged()
        view.findViewById<View>(R.id.lnrEmptyConversations).visibility =
            if (MyApplication.conversations.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun groupOf(conversation: Conversation): Group? {
        return try {
            // Serialising and parsing again turns whatever conversation.group holds into a Group;
            // any failure yields null and the menu works without a group.
            Gson().fromJson(Gson().toJson(conversation.group), Group::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The contact behind a two-member conversation, from the user's contact list.
     */
    private fun contactOf(group: Group?): Contact? {
        // Only two-member conversations have a contact; it is looked up in MyApplication.contacts
        // by the other member's user id, and a null list or no match gives null.
        if (group == null || group.users.size != 2) return null
        val other = group.theOthers().firstOrNull() ?: return null
        return MyApplication.contacts?.firstOrNull { it.user._id == other._id }
    }

    private fun openConversation(conversation: Conversation) {
        val intent = Intent(activity!!, ChatActivity::class.java)
        intent.putExtra("conversation", Gson().toJson(conversation))
        // The conversation's name wins; otherwise the group's display name is used, or null when
        // the group cannot be read.
        intent.putExtra("userName", conversation.name ?: groupOf(conversation)?.displayName())
        startActivity(intent)
    }

    private fun showMenu(conversation: Conversation) {
        val group = groupOf(conversation)
        val contact = contactOf(group)
        val menu = DialogMenuChat().setCallback(object : DialogMenuChat.Callback {
            override fun onDelete() {
                // The API has no route to delete a conversation.
            }

            override fun onEmpty() {
                // The API has no route to empty a conversation.
            }

            override fun onMute() {
                val dialog = DialogMute().setCallback(object : DialogMute.Callback {
                    override fun onSave(name: String) {}
                    override fun onMute(contact: Contact) {}
                    override fun onMute(group: Group) {}
                })
                // A contact is preferred over the group; with neither, no dialog is shown.
                when {
                    contact != null -> dialog.passObject(contact).show(activity!!.supportFragmentManager, "")
                    group != null -> dialog.passObject(group).show(activity!!.supportFragmentManager, "")
                }
            }

            override fun onInfoContact() {
                when {
                    contact != null -> startActivity(Intent(activity!!, ContactActivity::class.java)
                        .putExtra("contact", Gson().toJson(contact)))
                    group != null -> startActivity(Intent(activity!!, GroupActivity::class.java)
                        .putExtra("group", Gson().toJson(group)))
                }
            }
        })
        // Only a two-member conversation gives the menu a user.
        if (contact != null) menu.setContact(contact.user)
        menu.show(activity!!.supportFragmentManager, "")
    }
}
