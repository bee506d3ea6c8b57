/*
 * Robolectric tests for call history and for placing, cancelling, answering and timing out calls.
 * The signed-in app is driven through its views, while the other side of each call is played over
 * REST with api() and over the calls socket with answerAs(). lastCall() reads the callee's newest
 * call from the backend, so a test can check the status the app's actions left there. homeTab()
 * waits for the contact list and for the app's calls socket, so a call placed after it can ring.
 */
package com.gallerio.android

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.dialogs.DialogCallInfo
import com.gallerio.android.dialogs.DialogCalling
import com.gallerio.android.dialogs.DialogContact
import com.gallerio.android.dialogs.DialogReceiveCall
import com.gallerio.android.fragments.home.HomeFragment
import com.gallerio.android.services.socket.SocketCalls
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.socket.client.IO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Jobs K1–K3 and L1–L5: call history, placing, cancelling and answering calls, against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same records file feeds useBackend, api and backend(records), so the app and the other
     * side see one set of data.
     */
    private val records = "calls-users.json"

    @Before
    fun setUp() {
        // Runs before useBackend in every test.
        TestApp.resetCallSocket()
        TestApp.useBackend(records)
    }

    private fun signIn(email: String) = TestApp.signInSeeded(email)

    /** The other app's user (never signed in here): REST as that user. */
    private fun api(email: String, method: String, path: String, body: String? = null) = TestApp.api(records, method, path, body, email)

    /** The latest call of [email]'s history, as the backend keeps it. */
    private fun lastCall(email: String) = api(email, "GET", "Call/callsHistory?limit=1").getJSONArray("object")
        .getJSONObject(0).getJSONArray("calls").getJSONObject(0)

    /** What the other app emits on /calls. */
    private fun answerAs(email: String, call: JSONObject, accept: Boolean) {
        // The callee is the member of the call's group with the given email; first() throws when
        // no member has it.
        val users = call.getJSONObject("group").getJSONArray("users")
        val me = (0 until users.length()).map { users.getJSONObject(it).getJSONObject("user") }.first { it.getString("email") == email }
        // forceNew gives this its own connection, apart from the app's calls socket.
        val socket = IO.socket(TestApp.backend(records) + "calls", IO.Options().apply { forceNew = true }).connect()
        // Emitting before the connection is up could lose the answer.
        TestApp.waitUntil { socket.connected() }
        socket.emit("answerCalls", JSONObject().put("call", call).put("callee", me).put("accept", accept).put("cancel", false))
        // Gives the emit time to go out before the socket is closed.
        Thread.sleep(300)
        socket.disconnect()
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private inline fun <reified T : DialogFragment> FragmentActivity.dialog(): T {
        TestApp.waitUntil { supportFragmentManager.fragments.any { it is T && it.view != null } }
        // Returns the newest dialog of type T, once one with a view exists.
        return supportFragmentManager.fragments.last { it is T } as T
    }

    private fun homeTab(home: HomeActivity): View {
        home.findViewById<BottomNavigationView>(R.id.tablayout).selectedItemId = R.id.navigation_home
        // Waits for at least one contact row, since the button clicked later lives in the first
        // row.
        TestApp.waitUntil { (home.supportFragmentManager.findFragmentById(R.id.fragmentHome) as? HomeFragment)?.view
            ?.findViewById<RecyclerView>(R.id.recyclerview_contacts)?.childCount ?: 0 > 0 }
        // a call made before the calls socket is up never rings here
        TestApp.waitUntil { SocketCalls.instance.socketCalls?.connected() == true }
        return home.supportFragmentManager.findFragmentById(R.id.fragmentHome)!!.requireView()
    }

    /** Home tab → contact's call button → call sheet → call. */
    private fun callBen(home: HomeActivity) {
        // Clicks the call button on the first contact row.
        homeTab(home).findViewById<RecyclerView>(R.id.recyclerview_contacts).getChildAt(0).findViewById<View>(R.id.btn_call).performClick()
        home.dialog<DialogContact>().requireView().findViewById<View>(R.id.btn_call).performClick()
    }

    @Test
    fun l1_l2_callingAContactRingsAndCancelEndsTheCall() {
        val home = signIn("ana@example.com")
        callBen(home)
        val calling = home.dialog<DialogCalling>().requireView()
        // The calling dialog names the callee.
        assertTrue(TestApp.texts(calling).contains("Ben Callee"))
        // By the time the dialog shows, the backend has stored the call with status CREATED.
        assertEquals("CREATED", lastCall("ben@example.com").getString("status"))
        calling.findViewById<View>(R.id.btn_cancel).performClick()
        // Cancelling on the caller's side marks the callee's call REJECTED.
        TestApp.waitUntil { lastCall("ben@example.com").getString("status") == "REJECTED" }
    }

    @Test
    fun l1_unpaidUserIsRefused() {
        val home = signIn("cleo@example.com")
        callBen(home)
        // A user with no paid plan gets this toast and no calling dialog.
        TestApp.waitUntil { toast() == app.getString(R.string.no_active_subscription) }
        assertTrue(home.supportFragmentManager.fragments.none { it is DialogCalling })
    }

    @Test
    fun l3_incomingCallRingsAndAcceptOpensTheCall() {
        val home = signIn("ana@example.com")
        homeTab(home)
        // Creating a call over REST as the other user, aimed at the signed-in user's _id, must
        // ring in the app.
        val call = api("ben@example.com", "POST", "Call/create/" + MyApplication.user._id).getJSONObject("object")
        val ring = home.dialog<DialogReceiveCall>().requireView()
        assertTrue(TestApp.texts(ring).contains("Ben Callee"))
        ring.findViewById<View>(R.id.btn_accept).performClick()
        val twilio = TestApp.next(TwilioActivity::class.java)
        // Accepting opens the call screen with that call's id as the "callId" extra.
        assertEquals(call.getString("_id"), twilio.intent.getStringExtra("callId"))
    }

    @Test
    fun l3_rejectingAnIncomingCallMarksItRejected() {
        val home = signIn("ana@example.com")
        homeTab(home)
        api("ben@example.com", "POST", "Call/create/" + MyApplication.user._id)
        home.dialog<DialogReceiveCall>().requireView().findViewById<View>(R.id.btn_cancel).performClick()
        // Declining the incoming call marks it REJECTED.
        TestApp.waitUntil { lastCall("ben@example.com").getString("status") == "REJECTED" }
    }

    @Test
    fun l4_calleeAcceptingOpensTheCallForTheCaller() {
        val home = signIn("ana@example.com")
        callBen(home)
        // Waits for the calling dialog, so lastCall below finds the call the app created.
        home.dialog<DialogCalling>()
        answerAs("ben@example.com", lastCall("ben@example.com"), true)
        val twilio = TestApp.next(TwilioActivity::class.java)
        // A callee accepting opens the call screen for the caller with the same call id.
        assertEquals(lastCall("ben@example.com").getString("_id"), twilio.intent.getStringExtra("callId"))
    }

    @Test
    fun l4_calleeRejectingClosesTheCallingScreen() {
        val home = signIn("ana@example.com")
        callBen(home)
        home.dialog<DialogCalling>()
        answerAs("ben@example.com", lastCall("ben@example.com"), false)
        // A callee declining closes the calling dialog, and the call stays REJECTED.
        TestApp.waitUntil { home.supportFragmentManager.fragments.none { it is DialogCalling } }
        assertEquals("REJECTED", lastCall("ben@example.com").getString("status"))
    }

    @Test
    fun k2_historyViewAllListsTheCallsOfTheDay() {
        val home = signIn("ana@example.com")
        // The call exists before the Home tab opens, so its history already has it.
        api("ben@example.com", "POST", "Call/create/" + MyApplication.user._id)
        homeTab(home).findViewById<View>(R.id.contentViewAll).performClick()
        // The history list is looked up from the activity on each poll, since it only exists after
        // "view all" has opened.
        TestApp.waitUntil { home.findViewById<RecyclerView>(R.id.recyclerviewHistory)?.let { TestApp.texts(it).contains("Ben Callee") } == true }
    }

    @Test
    fun k1_callDetailsShowTheCallAndStarTheContact() {
        val home = signIn("ana@example.com")
        api("ben@example.com", "POST", "Call/create/" + MyApplication.user._id)
        homeTab(home).findViewById<View>(R.id.contentViewAll).performClick()
        TestApp.waitUntil { home.findViewById<RecyclerView>(R.id.recyclerviewHistoryDay)?.childCount ?: 0 > 0 }
        // Tapping the first call of the day opens its details sheet.
        home.findViewById<RecyclerView>(R.id.recyclerviewHistoryDay).getChildAt(0).performClick()
        val sheet = home.dialog<DialogCallInfo>().requireView()
        TestApp.waitUntil { TestApp.texts(sheet).containsAll(listOf("Ben Callee", app.getString(R.string.videocall_created))) }
        sheet.findViewById<View>(R.id.favsButton).performClick()
        // Starring from the sheet marks that contact as a favorite in the app's cached contacts.
        TestApp.waitUntil { MyApplication.contacts!!.first { it.user.email == "ben@example.com" }.favorite }
    }

    @Test
    fun l4_unansweredCallStopsRingingAfter30Seconds() {
        val home = signIn("ana@example.com")
        callBen(home)
        home.dialog<DialogCalling>()
        // 30 s of the app's clock, at 100 ms a step
        TestApp.waitUntil(60000) { home.supportFragmentManager.fragments.none { it is DialogCalling } }
        // A call nobody answers ends REJECTED.
        assertEquals("REJECTED", lastCall("ben@example.com").getString("status"))
    }
}
