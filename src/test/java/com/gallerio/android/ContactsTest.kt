/*
 * Robolectric tests cover the Contacts tab of the home screen, adding contacts and sending
 * invitations, and how bottom sheets behave when their activity is recreated. Most tests sign in
 * as a seeded user through contacts, which selects the contacts tab and waits until its list has
 * an adapter. They then find rows by their visible text and press buttons inside them. Results are
 * checked on both sides: backend state through request and contactsOf, and started activities
 * through started. The Config qualifiers give a tall 400×1600 dp screen, so more rows are attached
 * at once; this matters because row and names read only attached children.
 */
package com.gallerio.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.gallerio.android.activities.AddContactActivity
import com.gallerio.android.activities.ChatActivity
import com.gallerio.android.activities.ContactActivity
import com.gallerio.android.activities.GroupActivity
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.dialogs.DialogCallGroup
import com.gallerio.android.dialogs.DialogCallInfo
import com.gallerio.android.dialogs.DialogCalling
import com.gallerio.android.dialogs.DialogContact
import com.gallerio.android.dialogs.DialogDeleteContact
import com.gallerio.android.dialogs.DialogInfoFile
import com.gallerio.android.dialogs.DialogSelectAddContact
import com.gallerio.android.dialogs.DialogSendInvitations
import com.gallerio.android.dialogs.DialogSendedInvitations
import com.gallerio.android.dialogs.DialogTranslateFile
import com.gallerio.android.fragments.call.SaveCallFragment
import com.gallerio.android.fragments.home.MyContactsFragment
import com.gallerio.android.models.CallHistory
import com.gallerio.android.models.Group
import com.gallerio.android.models.User
import com.google.gson.Gson
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Jobs E (Contacts tab) and F (adding contacts, invitations), against stubs/backend seeded with contacts-people.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ContactsTest {
    /**
     * A getter rather than a stored value, so each access returns the application of the test
     * currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test runs against the contacts-people.json seed; request and the backend link in
        // f3 use the same SEED name.
        TestApp.useBackend(SEED)
    }

    /** Signs in as a seeded user (its sign-in account keeps the seeded uid) and opens the Contacts tab. */
    private fun contacts(email: String): HomeActivity {
        val home = TestApp.signInSeeded(email)
        // The home container has to hold a fragment before the tab switch, otherwise tabs() has
        // nothing to cast.
        TestApp.waitUntil { home.supportFragmentManager.findFragmentById(R.id.fragmentHome) != null }
        // The bottom navigation is found by walking the whole decor view tree and taking the first
        // BottomNavigationView.
        all(home.window.decorView).filterIsInstance<BottomNavigationView>().first().selectedItemId = R.id.navigation_contacts
        // Ready once the contacts child fragment has a view whose list has an adapter; tabs() is
        // null while another fragment occupies the container.
        TestApp.waitUntil { home.tabs()?.contactsFragment?.view?.findViewById<RecyclerView>(R.id.recyclerview_contacts)?.adapter != null }
        return home
    }

    /**
     * Depth-first list of a view and all its descendants, each parent before its children; a view
     * that is not a ViewGroup yields only itself.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns null unless the home container currently shows a MyContactsFragment.
     */
    private fun HomeActivity.tabs() = supportFragmentManager.findFragmentById(R.id.fragmentHome) as? MyContactsFragment

    private fun Fragment.list(id: Int = R.id.recyclerview_contacts) = requireView().findViewById<RecyclerView>(id)

    /** The row of [list] that shows [text], once it is there. */
    private fun row(list: RecyclerView, text: String): View {
        // Waits for an attached row whose texts include [text], then returns the first such row.
        TestApp.waitUntil { (0 until list.childCount).any { TestApp.texts(list.getChildAt(it)).contains(text) } }
        return (0 until list.childCount).map(list::getChildAt).first { TestApp.texts(it).contains(text) }
    }

    /**
     * Flattens the texts of every attached row in row order, so letter headers, names and emails
     * appear mixed together and callers filter them.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).flatMap { TestApp.texts(list.getChildAt(it)) }

    /**
     * The reified type allows the is-check on a generic type; the last fragment of that type is
     * returned once one of them has a view.
     */
    private inline fun <reified T : Fragment> shownDialog(fm: androidx.fragment.app.FragmentManager): T {
        TestApp.waitUntil { fm.fragments.any { it is T && it.view != null } }
        return fm.fragments.last { it is T } as T
    }

    /**
     * Pops recorded starts until it finds one naming a component, and returns that intent without
     * launching it or checking its class.
     */
    private fun started(): Intent {
        var intent: Intent? = null
        TestApp.waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it }?.component != null }
        return intent!!
    }

    /** A request to the backend as a seeded user, as that user's app would send it. */
    private fun request(email: String, method: String, path: String) = TestApp.api(SEED, method, path, email = email)

    /**
     * Finds the user by email, asking as that same user, and returns its contacts array.
     */
    private fun contactsOf(email: String): JSONArray =
        request(email, "GET", "User?email=$email").getJSONArray("object").getJSONObject(0).getJSONArray("contacts")

    @Test
    fun e1_contactsListedAtoZWithLetterAndOpenContact() {
        val home = contacts("lia@example.com")
        val list = home.tabs()!!.contactsFragment.list()
        row(list, "Omar Ortiz")
        // The filter keeps texts containing a space and no "@", which drops letter headers and
        // emails. Exactly these three names are expected, in A-to-Z order.
        assertEquals(listOf("Max Mora", "Nora Nunez", "Omar Ortiz"), names(list).filter { it.contains(" ") && !it.contains("@") })
        // The letter headers M, N and O must appear among the row texts.
        assertTrue(names(list).containsAll(listOf("M", "N", "O")))
        row(list, "Max Mora").findViewById<View>(R.id.cardViewContact).performClick()
        assertEquals(ContactActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun e2_e3_rowCallAsksThenCallsAndChatOpensConversation() {
        val home = contacts("lia@example.com")
        val row = row(home.tabs()!!.contactsFragment.list(), "Nora Nunez")
        // The row's own call button opens DialogContact, and the dialog's call button places the
        // call; at least one call created by the tester is enough.
        row.findViewById<View>(R.id.btn_call).performClick()
        val dialog = shownDialog<DialogContact>(home.supportFragmentManager)
        dialog.requireView().findViewById<View>(R.id.btn_call).performClick()
        TestApp.waitUntil { request("lia@example.com", "GET", "Call?createdBy=${MyApplication.user._id}").getJSONArray("object").length() > 0 }
        // The same row's chat button must start ChatActivity; the intent is included in the
        // failure message.
        row.findViewById<View>(R.id.btnChat).performClick()
        val chat = started()
        assertEquals(chat.toString(), ChatActivity::class.java.name, chat.component?.className)
    }

    @Test
    fun e4_e10_favouriteStarShowsInFavouritesTab() {
        val home = contacts("lia@example.com")
        row(home.tabs()!!.contactsFragment.list(), "Max Mora").findViewById<View>(R.id.favoriteButton).performClick()
        // Waits until any of Lia's contacts is stored as favourite.
        TestApp.waitUntil { (0 until contactsOf("lia@example.com").length()).any { contactsOf("lia@example.com").getJSONObject(it).getBoolean("favorite") } }
        val nav = all(home.window.decorView).filterIsInstance<BottomNavigationView>().first()
        // Leaving and re-entering the contacts tab has to produce a new MyContactsFragment. The
        // identity check against before makes sure the favourites list is read from the rebuilt
        // fragment.
        val before = home.tabs()
        nav.selectedItemId = R.id.navigation_home
        nav.selectedItemId = R.id.navigation_contacts
        TestApp.waitUntil { home.tabs().let { it != null && it !== before && it.contactsFavoritesFragment.view != null } }
        // The pager's third page holds the favourites list.
        home.findViewById<ViewPager>(R.id.viewPagerContacts).currentItem = 2
        row(home.tabs()!!.contactsFavoritesFragment.list(), "Max Mora")
    }

    @Test
    fun e10_deleteInFavouritesTabRemovesTheContact() {
        val nora = request("nora@example.com", "GET", "User?email=nora@example.com").getJSONArray("object").getJSONObject(0).getString("_id")
        // Rex marks Nora as favourite directly through the backend before signing in, so the
        // favourites tab shows her from the start.
        TestApp.api(SEED, "POST", "users/doFavorite", """{"contact":{"user":"$nora"}}""", "rex@example.com")
        val home = contacts("rex@example.com")
        home.findViewById<ViewPager>(R.id.viewPagerContacts).currentItem = 2
        TestApp.waitUntil { home.tabs()!!.contactsFavoritesFragment.view != null }
        row(home.tabs()!!.contactsFavoritesFragment.list(), "Nora Nunez").findViewById<View>(R.id.deleteButton).performClick()
        shownDialog<DialogDeleteContact>(home.supportFragmentManager).requireView().findViewById<View>(R.id.btnDelete).performClick()
        // Passes once no contact of Rex carries Nora's id.
        TestApp.waitUntil { contactsOf("rex@example.com").let { c -> (0 until c.length()).none { c.getJSONObject(it).getJSONObject("user").getString("_id") == nora } } }
    }

    @Test
    fun e2_sheetsThatARotationRecreatesKeepTheirItemOrClose() {
        val gson = Gson()
        // The models are built from literal JSON through Gson, so the sheets can be shown without
        // a backend.
        val user = gson.fromJson("""{"_id":"u1","fullName":"Nora Nunez","email":"nora@example.com"}""", User::class.java)
        val file = gson.fromJson("""{"_id":"f1","name":"photo.png","size":3,"fileType":"IMAGE","created":"2026-01-01T12:00:00.000Z"}""",
            com.gallerio.android.models.File::class.java)
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // A lambda so that each call reads the fragment manager of the current activity, which
        // recreate replaces.
        val fm = { screen.get().supportFragmentManager }
        DialogContact().setContact(user).show(fm(), "contact")
        DialogCallGroup().setGroup(gson.fromJson("""{"_id":"g1","name":"Crew","users":[]}""", Group::class.java)).show(fm(), "group")
        DialogCalling().setCaller(user).show(fm(), "calling")
        DialogInfoFile().setFile(file).show(fm(), "info")
        DialogTranslateFile().setFile(file).show(fm(), "translate")
        DialogCallInfo().setCall(gson.fromJson("""{"_id":"c1","group":{"_id":"g1"}}""", CallHistory::class.java)).show(fm(), "call")
        DialogSendedInvitations { }.show(fm(), "sent")
        fm().beginTransaction().add(android.R.id.content, SaveCallFragment("c1"), "save").commit()
        // Idling the main looper runs the pending show and add transactions before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle()
        // the sheets that take a callback close; the others show their item again
        screen.recreate()
        // After recreation, exactly the sheets tagged info, translate, call and sent must remain,
        // in that order, each with a view. SaveCallFragment must also be back with its call id.
        shadowOf(Looper.getMainLooper()).idle()
        val sheets = fm().fragments.filterIsInstance<DialogFragment>()
        assertEquals(listOf("info", "translate", "call", "sent"), sheets.map { it.tag })
        assertTrue(sheets.all { it.view != null })
        // The info sheet, the first one left, must show the file's name again.
        assertEquals("photo.png", sheets[0].requireView().findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("c1", (fm().findFragmentByTag("save") as SaveCallFragment).callId)
    }

    @Test
    fun e5_deleteContactAfterConfirmRemovesRow() {
        val home = contacts("omar@example.com")
        val list = home.tabs()!!.contactsFragment.list()
        // Omar deletes Rex. Both the backend and the adapter must then hold one contact, and the
        // only name left must be Lia Lists.
        row(list, "Rex Ruiz").findViewById<View>(R.id.deleteButton).performClick()
        shownDialog<DialogDeleteContact>(home.supportFragmentManager).requireView().findViewById<View>(R.id.btnDelete).performClick()
        TestApp.waitUntil { contactsOf("omar@example.com").length() == 1 }
        TestApp.waitUntil { home.tabs()!!.contactsFragment.list().adapter!!.itemCount == 1 }
        assertEquals(listOf("Lia Lists"), names(home.tabs()!!.contactsFragment.list()).filter { it.contains(" ") && !it.contains("@") })
    }

    @Test
    fun e6_searchFiltersContactsAndGroups() {
        val home = contacts("lia@example.com")
        // The SearchView is the action view of the toolbar's search item.
        val search = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        val groups = home.tabs()!!.groupFragment
        // The group row is found first, so the later wait for it to vanish shows the query
        // filtered it out rather than the list never loading.
        row(groups.list(R.id.recyclerview_groups), "Lia Crew")
        // Passing false updates the query without submitting it.
        search.setQuery("nora", false)
        TestApp.waitUntil { names(home.tabs()!!.contactsFragment.list()).none { it == "Max Mora" } }
        assertTrue(names(home.tabs()!!.contactsFragment.list()).contains("Nora Nunez"))
        TestApp.waitUntil { !names(groups.list(R.id.recyclerview_groups)).contains("Lia Crew") }
    }

    @Test
    fun e7_f1_f2_searchUserAndSendContactRequest() {
        val home = contacts("lia@example.com")
        home.tabs()!!.contactsFragment.requireView().findViewById<View>(R.id.btnAddContact).performClick()
        // The add-contact sheet's btnAddContacts starts AddContactActivity, whose list is searched
        // with "pia@".
        shownDialog<DialogSelectAddContact>(home.supportFragmentManager).requireView().findViewById<View>(R.id.btnAddContacts).performClick()
        val add = TestApp.next(AddContactActivity::class.java)
        // This screen uses the platform SearchView, unlike the appcompat one in the home toolbar.
        add.findViewById<android.widget.SearchView>(R.id.searchView).setQuery("pia@", false)
        val list = add.findViewById<RecyclerView>(R.id.recyclerviewAddContacts)
        row(list, "Pia Prado").findViewById<View>(R.id.btnAddContact).performClick()
        // After the add tap, the same row must show its pending marker.
        TestApp.waitUntil { row(list, "Pia Prado").findViewById<View>(R.id.btnPending).visibility == View.VISIBLE }
        val pia = request("pia@example.com", "GET", "User?email=pia@example.com").getJSONArray("object").getJSONObject(0).getString("_id")
        // Pia, reading as herself, must have exactly one unseen notification addressed to her id.
        TestApp.waitUntil { request("pia@example.com", "GET", "notifications/findBySeen/false/AndAddresse/$pia").getJSONArray("object").length() == 1 }
    }

    @Test
    fun f3_inviteByEmailAndCopyLink() {
        val home = contacts("lia@example.com")
        home.tabs()!!.contactsFragment.requireView().findViewById<View>(R.id.btnAddContact).performClick()
        shownDialog<DialogSelectAddContact>(home.supportFragmentManager).requireView().findViewById<View>(R.id.btnSendInvitations).performClick()
        val sheet = shownDialog<DialogSendInvitations>(home.supportFragmentManager).requireView()
        // The send button starts disabled and is pressed only after one email has been added to
        // the list.
        assertTrue(!sheet.findViewById<View>(R.id.btnSendInvitations).isEnabled)
        sheet.findViewById<EditText>(R.id.txtEmail).setText("friend@example.com")
        sheet.findViewById<View>(R.id.btnAddEmail).performClick()
        sheet.findViewById<View>(R.id.btnSendInvitations).performClick()
        // Sending must open the DialogSendedInvitations sheet; the copy button is then pressed on
        // the invitation sheet.
        shownDialog<DialogSendedInvitations>(home.supportFragmentManager)
        sheet.findViewById<View>(R.id.btnCopy).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied link must be the backend base plus "signUp?contact=" plus the tester's id.
        assertEquals(TestApp.backend(SEED) + "signUp?contact=" + MyApplication.user._id, clip)
    }

    @Test
    fun e8_groupsTabOpensGroup() {
        val home = contacts("lia@example.com")
        // The group row's cardViewContact must start GroupActivity.
        row(home.tabs()!!.groupFragment.list(R.id.recyclerview_groups), "Lia Crew").findViewById<View>(R.id.cardViewContact).performClick()
        assertEquals(GroupActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun e11_pullToRefreshRebuildsContactsTab() {
        val home = contacts("max@example.com")
        val before = home.tabs()
        // The refresh is triggered by reading SwipeRefreshLayout's private mListener field through
        // reflection and calling onRefresh directly, which relies on that field name in the
        // library.
        val swipe = before!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh must replace the MyContactsFragment, so the wait ends only on a different
        // instance.
        TestApp.waitUntil { home.tabs() != null && home.tabs() !== before }
        // Waits for the new contacts fragment's list adapter before searching it for "Lia Lists".
        row(home.tabs()!!.contactsFragment.let { f -> TestApp.waitUntil { f.view?.findViewById<RecyclerView>(R.id.recyclerview_contacts)?.adapter != null }; f.list() }, "Lia Lists")
    }

    companion object {
        /**
         * Seed file name shared by setUp, request and the invitation link check.
         */
        const val SEED = "contacts-people.json"
    }
}
