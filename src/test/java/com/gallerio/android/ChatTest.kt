/*
 * Robolectric tests for the Chat tab and the chat screen, driven through the app's views. The
 * other members are played over REST with api() and say(), and over the chat socket in g6, while
 * the backend is read back to check what the app stored. newChat() follows the user's path from
 * the Chat tab through DialogNewChat and the contact search to the chat screen. row() and shows()
 * wait for text to appear, since lists are bound after server replies come in.
 */
package com.gallerio.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.gallerio.android.activities.ChatActivity
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.SearchContactActivity
import com.gallerio.android.activities.SearchGroupActivity
import com.gallerio.android.dialogs.DialogCallGroup
import com.gallerio.android.dialogs.DialogLibrarySelectFiles
import com.gallerio.android.dialogs.DialogNewChat
import com.gallerio.android.fragments.home.ConversationsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.socket.client.IO
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs G1–G7: the Chat tab and the chat screen, against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val records = "chat-users.json"
    /**
     * n becomes the last character of the id, so each test can name its own seeded user's id.
     */
    private fun me(n: Int) = "5f00000000000000000000a$n"

    @Before
    fun setUp() = TestApp.useBackend(records)

    @After
    fun drain() = TestApp.drain()

    /**
     * Without an email the choice of user is left to TestApp.api; type lets g5 send a multipart
     * body.
     */
    private fun api(method: String, path: String, body: String? = null, email: String? = null, type: String = "application/json") =
        TestApp.api(records, method, path, body, email, type)

    /**
     * The text goes into the JSON as it is, so it is only given plain words.
     */
    private fun say(email: String, conversation: String, text: String) =
        api("POST", "conversations/publish/$conversation", """{"text":"$text"}""", email)

    private fun chatTab(home: HomeActivity): RecyclerView {
        home.findViewById<BottomNavigationView>(R.id.tablayout).selectedItemId = R.id.navigation_chat
        TestApp.waitUntil { home.supportFragmentManager.fragments.any { it is ConversationsFragment && it.view != null } }
        // The list belongs to the activity's view tree, so it is found from home once the fragment
        // has a view.
        return home.findViewById(R.id.recyclerConversations)
    }

    /** The row (a direct child of the list) showing [text]. */
    private fun RecyclerView.row(text: String): View {
        var row: View? = null
        TestApp.waitUntil {
            // Scans the current children again on each poll, since rows are bound after the data
            // arrives, and keeps the first whose texts include the wanted one.
            row = (0 until childCount).map { getChildAt(it) }.firstOrNull { text in TestApp.texts(it) }
            row != null
        }
        return row!!
    }

    /** The activity the app started last, past the permission requests Robolectric records as started activities. */
    private fun <T : Activity> next(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // Skips intents without a component; the first one with a component must be the wanted
        // screen, or the assertion below fails.
        TestApp.waitUntil { app.nextStartedActivity?.takeIf { it.component != null }?.also { intent = it } != null }
        assertEquals(type.name, intent!!.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun <T : DialogFragment> FragmentActivity.dialog(type: Class<T>): T {
        TestApp.waitUntil { supportFragmentManager.fragments.any { type.isInstance(it) && it.view != null } }
        // The newest dialog of the given class, cast back to it.
        return type.cast(supportFragmentManager.fragments.last { type.isInstance(it) })!!
    }

    private fun ChatActivity.shows(text: String) =
        TestApp.waitUntil { text in TestApp.texts(findViewById(R.id.recyclerview_conversation)) }

    /** Opens the chat with [name] as the user does: Chat tab, new chat, pick the contact. */
    private fun newChat(home: HomeActivity, name: String): ChatActivity {
        chatTab(home)
        home.findViewById<View>(R.id.btnNewChat).performClick()
        home.dialog(DialogNewChat::class.java).requireView().findViewById<View>(R.id.btnSelectContact).performClick()
        val search = next(SearchContactActivity::class.java)
        search.findViewById<RecyclerView>(R.id.recyclerviewAddMembers).row(name).findViewById<View>(R.id.btnSelectContact).performClick()
        // Runs TestApp.chatJoined once the chat screen is built, before any test uses it.
        return next(ChatActivity::class.java).also { TestApp.chatJoined() }
    }

    @Test
    fun g1_chatTabListsConversationsAndOpensOne() {
        // The other member creates the conversation with this test's user, so it is in the list
        // before the app signs in.
        val conversation = api("POST", "conversations/createGroupAndConversation/${me(1)}", email = "ben@chat.test")
            .getJSONObject("object").getString("_id")
        say("ben@chat.test", conversation, "Hello Ana")
        // Signing in only after the message was posted, so the list loads it together with its
        // unread count.
        val home = TestApp.signIn("g1@chat.test")
        val row = chatTab(home).row("Ben Chat")
        // The row shows the last message and an unread count of 1; the row's texts become the
        // failure message.
        assertTrue(TestApp.texts(row).toString(), "Hello Ana" in TestApp.texts(row) && "1" in TestApp.texts(row))
        row.findViewById<View>(R.id.cardViewChat).performClick()
        next(ChatActivity::class.java).shows("Hello Ana")
    }

    @Test
    fun g2_newChatWithContactOpensItsConversation() {
        val chat = newChat(TestApp.signIn("g2@chat.test"), "Dan Chat")
        // The header names the picked contact.
        TestApp.waitUntil { "Dan Chat" in TestApp.texts(chat.findViewById(R.id.txtContactName)) }
        val mine = api("GET", "conversations/getMyConversations").getJSONArray("object")
        // The backend now has a conversation named after that contact.
        assertTrue((0 until mine.length()).any { mine.getJSONObject(it).getString("name") == "Dan Chat" })
    }

    @Test
    fun g3_openingTheChatShowsMessagesAndMarksThemRead() {
        val conversation = api("POST", "conversations/createGroupAndConversation/${me(3)}", email = "cleo@chat.test")
            .getJSONObject("object").getString("_id")
        say("cleo@chat.test", conversation, "Seen this?")
        newChat(TestApp.signIn("g3@chat.test"), "Cleo Chat").shows("Seen this?")
        // Opening the chat must bring that conversation's unseen count down to 0 on the backend.
        TestApp.waitUntil {
            val counts = api("GET", "messages/getMessagesNoSeenByConversation/${me(3)}").getJSONArray("object")
            (0 until counts.length()).any { counts.getJSONObject(it).getString("_id") == conversation && counts.getJSONObject(it).getInt("count") == 0 }
        }
    }

    @Test
    fun g4_sentTextAppearsWhenEchoed() {
        val chat = newChat(TestApp.signIn("g4@chat.test"), "Ben Chat")
        chat.findViewById<EditText>(R.id.edt_msg).setText("Hi Ben, from the app")
        // This view is the send button.
        chat.findViewById<View>(R.id.lnr_msg).performClick()
        chat.shows("Hi Ben, from the app")
        // The input is cleared after sending.
        assertEquals("", chat.findViewById<EditText>(R.id.edt_msg).text.toString())
    }

    @Test
    fun g5_filesFromMyLibraryAreSentAsFileMessages() {
        val home = TestApp.signIn("g5@chat.test")
        val boundary = "b0undary"
        // Uploads a file into the user's library first; the multipart body is built by hand with
        // CRLF line ends and a closing boundary followed by "--".
        api("POST", "file/uploadMultipleFiles", "--$boundary\r\nContent-Disposition: form-data; name=\"files\"; filename=\"notes.txt\"\r\n" +
            "Content-Type: text/plain\r\n\r\nsome notes\r\n--$boundary--\r\n", type = "multipart/form-data; boundary=$boundary")
        val chat = newChat(home, "Cleo Chat")
        chat.findViewById<View>(R.id.imgAddFiles).performClick()
        val picker = chat.dialog(DialogLibrarySelectFiles::class.java).requireView()
        // The send button is only waited for as a sign that the picker has loaded.
        TestApp.waitUntil { picker.findViewById<View>(R.id.btnSend).visibility == View.VISIBLE }
        val day = picker.findViewById<RecyclerView>(R.id.recyclerviewLibraryDay).row("notes.txt")
        // Finds the file's row in the day's inner list; a long click selects it instead of opening
        // it.
        day.findViewById<RecyclerView>(R.id.recyclerviewLibrary).row("notes.txt").performLongClick()
        picker.findViewById<View>(R.id.btnSend).performClick()
        TestApp.waitUntil { TestApp.texts(chat.findViewById(R.id.recyclerview_conversation)).isNotEmpty() }
        // Messages by this test's user; at least one must carry a file.
        val sent = api("GET", "Message?author=${me(5)}").getJSONArray("object")
        assertTrue((0 until sent.length()).any { !sent.getJSONObject(it).isNull("file") })
    }

    @Test
    fun g6_otherMembersMessageAndTypingArriveLive() {
        val chat = newChat(TestApp.signIn("g6@chat.test"), "Cleo Chat")
        val conversation = api("POST", "conversations/createGroupAndConversation/${me(6)}", email = "cleo@chat.test")
            .getJSONObject("object").getString("_id")
        // Without forceNew this client may share a cached manager; the watcher below uses forceNew
        // so it is a separate member of the room.
        val socket = IO.socket(TestApp.backend(records) + "chat").connect()
        // a second member of the room hears each numbered event; once it has heard the last one sent,
        // the chat has been handed every event before the message, so none shows the indicator after it
        val watch = IO.socket(TestApp.backend(records) + "chat", IO.Options().apply { forceNew = true }).connect()
        // Written on the socket's thread and read by the test, so it is atomic.
        val heard = AtomicInteger()
        var sent = 0
        try {
            // Keeps the number of the latest typing event the watcher heard.
            watch.on("typing") { heard.set(JSONObject(it[0].toString()).getInt("seq")) }
            // Joins the conversation's room, so the watcher gets its typing events.
            watch.emit("subscribe-chat", conversation)
            TestApp.waitUntil {
                val shown = chat.findViewById<View>(R.id.txtTyping).visibility == View.VISIBLE
                if (!shown || heard.get() == 0)
                    // Sends another numbered event while the indicator is hidden or the watcher
                    // has heard none, since events sent before either side joined are lost.
                    socket.emit("typing", JSONObject().put("conversationId", conversation).put("userId", "5f0000000000000000000c01").put("seq", ++sent))
                shown && heard.get() > 0
            }
            // Waits for the last event sent, so none arrives after the message below.
            TestApp.waitUntil { heard.get() == sent }
        } finally {
            // Both sockets close before the message is posted.
            socket.close()
            watch.close()
        }
        say("cleo@chat.test", conversation, "Typed live")
        chat.shows("Typed live")
        // A new message from the member hides the typing indicator.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.txtTyping).visibility)
    }

    @Test
    fun g7_groupChatHeaderCallsTheGroupAndShowsMembers() {
        val home = TestApp.signIn("g7@chat.test")
        // The new chat button sits outside the list, so it is found from the root view.
        chatTab(home).rootView.findViewById<View>(R.id.btnNewChat).performClick()
        home.dialog(DialogNewChat::class.java).requireView().findViewById<View>(R.id.btnSelectGroup).performClick()
        val search = next(SearchGroupActivity::class.java)
        search.findViewById<RecyclerView>(R.id.recyclerviewAddMembers).row("Chat Crew").findViewById<View>(R.id.btnSelectGroup).performClick()
        val chat = next(ChatActivity::class.java)
        // The group's three members are listed in the header.
        TestApp.waitUntil { chat.findViewById<RecyclerView>(R.id.recyclerViewMembers).adapter?.itemCount == 3 }
        // The status is one of the three presence labels.
        assertTrue(chat.findViewById<TextView>(R.id.txtStatus).text.toString() in listOf("Online", "Away", "Offline"))
        chat.findViewById<View>(R.id.imgCall).performClick()
        chat.dialog(DialogCallGroup::class.java).requireView().findViewById<View>(R.id.btn_call).performClick()
        TestApp.waitUntil {
            // Calling the group leaves at least one call stored for that group's id.
            val calls = api("GET", "Call?group=5f0000000000000000000e01").getJSONArray("object")
            calls.length() > 0
        }
    }
}
