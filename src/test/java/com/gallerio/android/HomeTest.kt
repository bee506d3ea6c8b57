/*
 * Robolectric tests of the Home screen's tabs, notification list, push handling and call polling,
 * against a backend seeded from home-people.json. Each test signs in as a seeded user through home
 * and then waits on views or on MyApplication's static lists with TestApp.waitUntil. Other users'
 * actions are sent as direct backend requests through request, notify and idOf, so the app sees
 * them only as server changes. The notification tests open the list through bell and then use row
 * and gone to wait for rows by their text.
 */
package com.gallerio.android

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gallerio.android.activities.ContactActivity
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.NotificationsListActivity
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.dialogs.DialogCallInfo
import com.gallerio.android.fragments.home.HomeFragment
import com.gallerio.android.fragments.home.MyContactsFragment
import com.gallerio.android.fragments.home.ProfileFragment
import com.gallerio.android.services.firebase.IFirebaseMessagingService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowToast

/** Jobs B (Home shell), C (Home tab), D (notifications), J1 and J8 (push, calls poll), against stubs/backend seeded with home-people.json. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so each test reads that test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every test runs against the SEED backend.
     */
    @Before
    fun setUp() = TestApp.useBackend(SEED)

    /** Signs in as a seeded user (its sign-in account keeps the seeded uid) and waits for the Home tab. */
    private fun home(email: String): HomeActivity {
        return TestApp.signInSeeded(email)
    }

    /**
     * Whatever fragment currently fills the fragmentHome container, or null if it is empty.
     */
    private fun HomeActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentHome)

    /**
     * Walks the view tree breadth-first from the toolbar's root. Each generated element is the
     * list of children of the previous level's ViewGroups, and ifEmpty { null } ends the walk when
     * a level has none. The first BottomNavigationView found is returned, and first throws if
     * there is none.
     */
    private fun HomeActivity.nav(): BottomNavigationView = findViewById<View>(R.id.toolbar).rootView.let { root ->
        generateSequence(listOf(root)) { l -> l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<BottomNavigationView>().first()
    }

    /**
     * Setting selectedItemId selects the tab in the same way a tap does.
     */
    private fun HomeActivity.tab(id: Int) { nav().selectedItemId = id }

    /** Opens the notification list from the Home tab's bell once its badge is up. */
    private fun HomeActivity.bell(): NotificationsListActivity {
        homeTab()
        // The badge is checked only after the app's notification list has loaded entries.
        TestApp.waitUntil { MyApplication.notifications!!.isNotEmpty() }
        val item = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_notifications)
        // The badge must be visible before the bell's action view is clicked.
        TestApp.waitUntil { item.actionView!!.findViewById<View>(R.id.notification_count_badge).visibility == View.VISIBLE }
        item.actionView!!.performClick()
        return TestApp.next(NotificationsListActivity::class.java)
    }

    private fun NotificationsListActivity.row(text: String): View {
        val list = findViewById<RecyclerView>(R.id.recyclerview_notifications)
        // Only bound rows are children of the RecyclerView. The test waits until one of them shows
        // the text and then returns the first that matches.
        TestApp.waitUntil { (0 until list.childCount).any { TestApp.texts(list.getChildAt(it)).contains(text) } }
        return (0 until list.childCount).map(list::getChildAt).first { TestApp.texts(it).contains(text) }
    }

    private fun NotificationsListActivity.gone(text: String) {
        val list = findViewById<RecyclerView>(R.id.recyclerview_notifications)
        // Passes once no bound row shows the text any more.
        TestApp.waitUntil { (0 until list.childCount).none { TestApp.texts(list.getChildAt(it)).contains(text) } }
    }

    /**
     * Sent as `from`, a notification of `type` addressed to the id of `to`.
     */
    private fun notify(from: String, to: String, type: String) = request(from, "POST", "notifications/create",
        JSONObject().put("notification", JSONObject().put("addressee", idOf(to)).put("type", type)).toString())

    private fun HomeActivity.homeTab(): View {
        // The wait ends only when the shown fragment is a HomeFragment whose view exists, so
        // requireView below cannot fail.
        TestApp.waitUntil { (shown() as? HomeFragment)?.view != null }
        return shown()!!.requireView()
    }

    /**
     * Matches any text in the view's tree that contains the given text, not just an exact match.
     */
    private fun shows(view: View, text: String) = TestApp.waitUntil { TestApp.texts(view).any { it.contains(text) } }

    /** A request to the backend as another seeded user, as that user's app would send it. */
    private fun request(email: String, method: String, path: String, body: String? = null) = TestApp.api(SEED, method, path, body, email)

    /**
     * Looked up as the same user, taking the _id of the first user with that email.
     */
    private fun idOf(email: String) = request(email, "GET", "User?email=$email").getJSONArray("object").getJSONObject(0).getString("_id")

    @Test
    fun b1_homeAsksForCameraMicrophoneAndStorage() {
        val home = home("carl@example.com")
        // The permissions must be requested together, in this order.
        val asked = shadowOf(home).lastRequestedPermission!!.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked)
    }

    @Test
    fun b2_c4_homeLoadsProfileAndContactsIntoQuickRow() {
        val home = home("ana@example.com")
        val tab = home.homeTab()
        // Sorted so that the check does not depend on the order the backend returns contacts in.
        assertEquals(listOf("bob@example.com", "carl@example.com"), MyApplication.contacts!!.map { it.user.email.toString() }.sorted())
        val row = tab.findViewById<RecyclerView>(R.id.recyclerview_contacts)
        shows(row, "Bob Stone")
        shows(row, "Carl Reyes")
        // Tapping the first contact in the quick row must open ContactActivity.
        row.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestApp.next(ContactActivity::class.java)
    }

    @Test
    fun b4_c3_c5_tabsAndViewAllLinks() {
        val home = home("ana@example.com")
        // The first view-all link leads to the contacts tab, and the other link leads to the
        // profile with the account item selected.
        home.homeTab().findViewById<View>(R.id.contentViewAll2).performClick()
        TestApp.waitUntil { home.shown() is MyContactsFragment }
        assertEquals(R.id.navigation_contacts, home.nav().selectedItemId)
        home.tab(R.id.navigation_home)
        home.homeTab().findViewById<View>(R.id.contentViewAll).performClick()
        TestApp.waitUntil { home.shown() is ProfileFragment }
        assertEquals(R.id.navigation_account, home.nav().selectedItemId)
    }

    /** The push host's part: a pushed message delivered to the app's messaging service. */
    private fun push(body: String) = Robolectric.buildService(IFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(RemoteMessage.Notification(body)))

    @Test
    fun b5_pushedMessageShowsToastWithLines() {
        home("ana@example.com")
        push("Bob called,Call again")
        // The comma in the pushed body becomes a full stop and a line break, so "Bob called,Call
        // again" shows as "Bob called.\nCall again".
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == "Bob called.\nCall again" }
    }

    @Test
    fun c1_c2_callInProgressJoinsAndRecentCallOpensDetails() {
        // Ana creates the call and Bob joins it before he signs in, so it appears both as recent
        // and as in progress.
        val call = request("ana@example.com", "POST", "Call/create/${idOf("bob@example.com")}").getJSONObject("object").getString("_id")
        request("bob@example.com", "POST", "Call/join/$call")
        val home = home("bob@example.com")
        val tab = home.homeTab()
        val recent = tab.findViewById<RecyclerView>(R.id.callsPagerRecent)
        TestApp.waitUntil { recent.childCount > 0 }
        recent.getChildAt(0).performClick()
        TestApp.waitUntil { home.supportFragmentManager.fragments.any { it is DialogCallInfo } }
        TestApp.waitUntil { home.homeTab().findViewById<View>(R.id.callsInProgress).visibility == View.VISIBLE }
        val calls = home.homeTab().findViewById<RecyclerView>(R.id.callsPager)
        // RecyclerView binds view holders only during layout, so callsPager is measured and laid
        // out at 1000x400 before position 0 is looked up.
        calls.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        calls.layout(0, 0, 1000, 400)
        calls.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        var intent: Intent? = null
        // Keeps the first activity intent that the app starts.
        TestApp.waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(TwilioActivity::class.java.name, intent!!.component!!.className)
        // The call screen must be opened for the call created above.
        assertEquals(call, intent!!.getStringExtra("callId"))
    }

    @Test
    fun c6_trialBannerShowsDaysLeft() {
        val tab = home("ana@example.com").homeTab()
        // The banner must read 30 days for the seeded trial, and the subscription must be a demo.
        shows(tab.findViewById(R.id.free_trial_banner), "30 days left in your free trial")
        assertTrue(MyApplication.subscription!!.isDemo)
    }

    @Test
    fun c6_noSubscriptionHidesBannerAndSaysSo() {
        val home = home("carl@example.com")
        home.tab(R.id.navigation_home)
        val tab = home.homeTab()
        // With no subscription a toast says so, and the banner is gone.
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == app.getString(R.string.no_active_subscription) }
        assertEquals(View.GONE, tab.findViewById<View>(R.id.free_trial_banner).visibility)
    }

    @Test
    fun c8_pullToRefreshShowsNewContact() {
        val home = home("carl@example.com")
        home.tab(R.id.navigation_home)
        val tab = home.homeTab()
        // Carl asks Eve to be his contact and Eve accepts, both directly on the backend, so the
        // app learns of it only by refreshing.
        request("carl@example.com", "POST", "users/${idOf("carl@example.com")}/addContact", JSONObject().put("contact", JSONObject().put("user", idOf("eve@example.com"))).toString())
        request("eve@example.com", "POST", "users/${idOf("eve@example.com")}/responseAddContact",
            JSONObject().put("notification", JSONObject().put("sender", idOf("carl@example.com"))).put("answer", "ACCEPTED").toString())
        val swipe = tab.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // shown() is read on every check, in case the refresh replaced the fragment.
        TestApp.waitUntil { home.shown()?.view?.let { TestApp.texts(it).any { t -> t.contains("Eve Lone") } } == true }
    }

    @Test
    fun c7_d1_d2_bellListsNotificationsAndTapMarksRead() {
        // Bob's response notification to Gus exists before Gus signs in.
        notify("bob@example.com", "gus@example.com", "RESPONSE_ADD_CONTACT")
        val list = home("gus@example.com").bell()
        val row = list.row(app.getString(R.string.contact_notification_accept, "Bob Stone"))
        // This notification type shows no accept or reject buttons.
        assertEquals(View.GONE, row.findViewById<View>(R.id.sectionButtons).visibility)
        row.performClick()
        list.gone(app.getString(R.string.contact_notification_accept, "Bob Stone"))
        // After the tap, the server's list of unseen notifications for Gus must no longer contain
        // the response.
        val unseen = request("gus@example.com", "GET", "notifications/findBySeen/false/AndAddresse/${idOf("gus@example.com")}").getJSONArray("object")
        assertTrue((0 until unseen.length()).none { unseen.getJSONObject(it).getString("type") == "RESPONSE_ADD_CONTACT" })
    }

    @Test
    fun d3_acceptContactRequestJoinsContacts() {
        // Dan's contact request and its ADD_CONTACT notification are both in place before Eve
        // signs in.
        request("dan@example.com", "POST", "users/${idOf("dan@example.com")}/addContact", JSONObject().put("contact", JSONObject().put("user", idOf("eve@example.com"))).toString())
        notify("dan@example.com", "eve@example.com", "ADD_CONTACT")
        val list = home("eve@example.com").bell()
        val text = app.getString(R.string.contact_notification_invitation, "Dan Invites")
        list.row(text).findViewById<View>(R.id.btnAccept).performClick()
        // The next check keeps asking the backend until Dan's first contact has a joined value.
        list.gone(text)
        // the row goes at once; the answer reaches the server on its own request
        TestApp.waitUntil { !request("dan@example.com", "GET", "User?email=dan@example.com&populate=contacts.user").getJSONArray("object").getJSONObject(0).getJSONArray("contacts").getJSONObject(0).isNull("joined") }
    }

    @Test
    fun d4_rejectGroupInvitationLeavesGroup() {
        // Gus adds Carl to GROUP, with the body given as a JSON array of user ids.
        request("gus@example.com", "POST", "Group/addUsers/$GROUP", "[\"${idOf("carl@example.com")}\"]")
        val list = home("carl@example.com").bell()
        val text = app.getString(R.string.group_notification_invitation, "Gus Owner", "Gus Team")
        list.row(text).findViewById<View>(R.id.btnReject).performClick()
        list.gone(text)
        val members = request("gus@example.com", "GET", "Group/userGroups").getJSONArray("object").getJSONObject(0).getJSONArray("users")
        // After Carl rejects, the group has 2 members.
        assertEquals(2, members.length())
    }

    @Test
    fun c1_j8_callStartedWhileHomeIsOpenAppears() {
        // Android's task list, with Home on top while the user looks at it
        val task = ShadowAppTask.newInstance().also { shadowOf(it).setTaskInfo(ActivityManager.RecentTaskInfo().apply { topActivity = ComponentName(app, HomeActivity::class.java) }) }
        // Gives ActivityManager a task list with Home on top, as the comment above describes.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        val home = home("carl@example.com")
        home.tab(R.id.navigation_home)
        // The call is created only after the calls list has its adapter.
        TestApp.waitUntil { home.homeTab().findViewById<RecyclerView>(R.id.callsPager).adapter != null }
        val call = request("ana@example.com", "POST", "Call/create/${idOf("carl@example.com")}").getJSONObject("object").getString("_id")
        request("ana@example.com", "POST", "Call/join/$call")
        // Waits up to 30000 ms, because the in-progress section appears only when the app's poll
        // picks up the new call.
        TestApp.waitUntil(30000) { home.homeTab().findViewById<View>(R.id.callsInProgress).visibility == View.VISIBLE }
    }

    @Test
    fun j1_pushedMessageIsPostedOnItsChannel() {
        push("Bob called: Call again")
        val manager = app.getSystemService(NotificationManager::class.java)
        // single fails unless exactly one notification was posted, and that notification's channel
        // must exist.
        assertNotNull(manager.getNotificationChannel(shadowOf(manager).allNotifications.single().channelId))
    }

    companion object {
        /**
         * The seeded group that Gus invites Carl to.
         */
        const val GROUP = "5f00000000000000000000a1"
        /**
         * The seed file name used by setUp and by every backend request.
         */
        const val SEED = "home-people.json"
    }
}
