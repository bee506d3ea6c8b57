/*
 * Shows a chat-style message list in a RecyclerView and keeps it scrolled to the bottom as
 * messages arrive. onCreateView wraps the shared messages list in an AdapterMessages and registers
 * an observer so that every full data change schedules a scroll. pushMessage appends to that same
 * list, hands it back to the adapter and notifies it. The scrolling is done on the
 * NestedScrollView with id scrollMsg, not on the RecyclerView.
 */
package com.gallerio.android.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallerio.android.R
import com.gallerio.android.adapters.AdapterMessages
import com.gallerio.android.models.Message
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.web.Services

class MessageFragment : Fragment() {

    private var v: View? = null
    private lateinit var services: Services
    private var adapter: AdapterMessages? = null
    var messages: ArrayList<Message> = ArrayList()



    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        super.onCreate(savedInstanceState)
        v = inflater.inflate(R.layout.fragment_messages, container, false)

        services = HttpClient.instance(activity!!).create(Services::class.java)

        v!!.findViewById<RecyclerView>(R.id.recyclerview_messages).layoutManager = LinearLayoutManager(activity!!)

        this.adapter = (AdapterMessages(messages, activity!!))
        this.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            override fun onChanged() {
                super.onChanged()
               moveScroll()
            }

        })

        v!!.findViewById<RecyclerView>(R.id.recyclerview_messages).adapter = adapter

        return v!!
    }


    /**
     * Needs onCreateView to have run first, because adapter is only created there. A scroll is
     * requested both here and by the observer's onChanged, so each push queues two delayed
     * scrolls.
     */
    fun pushMessage(item: Message) {
        this.messages.add(item)
        this.adapter!!.messages = this.messages
        this.adapter!!.notifyDataSetChanged()
        moveScroll()
    }

    // Scrolls to the newest message once the list has been laid out
    private fun moveScroll() {
        try {
            // The 1 ms delay defers the scroll until after the pending layout pass. Handler()
            // binds to the calling thread's looper, so this must be called on a thread that has
            // one.
            Handler().postDelayed(object : Runnable {
                override fun run() {

                    // The try only guards scheduling. This lookup runs later, when the runnable
                    // fires, and needs v to still be set then.
                    v!!.findViewById<NestedScrollView>(R.id.scrollMsg)
                            .fullScroll(View.FOCUS_DOWN)

                }

            }, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
