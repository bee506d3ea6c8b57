/*
 * Hosts a ChatFragment for one conversation. The conversation arrives as JSON in the
 * "conversation" extra and is parsed with Gson. It is given to the fragment with an empty list
 * before the fragment replaces the fragment_chat container.
 */
package com.gallerio.android.activities

import android.os.Bundle
import com.google.gson.Gson
import com.gallerio.android.R
import com.gallerio.android.fragments.ChatFragment
import com.gallerio.android.models.Conversation

class ChatActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val fragment = ChatFragment()
        val g = Gson()
        val conversation = intent?.extras?.getString("conversation")
        val obj = g.fromJson<Conversation>(conversation, Conversation::class.java)
        fragment.setConversation(obj, arrayListOf())
        // A failing commit is only printed, and the container stays empty.
        try {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_chat, fragment)
                .commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
