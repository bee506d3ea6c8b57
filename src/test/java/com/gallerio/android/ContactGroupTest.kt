package com.gallerio.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.gallerio.android.activities.AddMembersGroupActivity
import com.gallerio.android.activities.ChatActivity
import com.gallerio.android.activities.ContactActivity
import com.gallerio.android.activities.FilesSharedActivity
import com.gallerio.android.activities.GroupActivity
import com.gallerio.android.dialogs.DialogCallGroup
import com.gallerio.android.dialogs.DialogContact
import com.gallerio.android.dialogs.DialogDeleteContact
import com.gallerio.android.dialogs.DialogEditDescriptionGroup
import com.gallerio.android.dialogs.DialogEditNameGroup
import com.gallerio.android.dialogs.DialogLeaveGroup
import com.gallerio.android.dialogs.DialogMenuContact
import com.gallerio.android.dialogs.DialogMenuGroup
import com.gallerio.android.dialogs.DialogMute
import com.gallerio.android.dialogs.DialogNewGroup
import com.gallerio.android.dialogs.DialogSelectPhoto
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs H1–H8 (contact detail) and I1–I11 (group detail), against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class ContactGroupTest {
    /**
     * Record set name, passed both to useBackend and to every api call, so the UI and the direct
     * backend queries work on the same records.
     */
    private val records = "group-people.json"
    /**
     * Ben's user id; myBen and h6 find the contact entry by matching this value against each
     * contact's user _id.
     */
    private val ben = "5f0000000000000000001b01"
    /**
     * A leading 'h' picks "a" and any other first letter picks "b", and the remaining digits are
     * left-padded to two characters. So "h7" gives "5f0000000000000000002a07" and "i10" gives
     * "5f0000000000000000002b10". A key with three or more digits would produce a longer id.
     */
    private fun group(n: String) = "5f0000000000000000002" + (if (n[0] == 'h') "a" else "b") + n.drop(1).padStart(2, '0')

    /**
     * Points TestApp at the group-people records before each test; the signIn and api calls made
     * during the test depend on this.
     */
    @Before
    fun setUp() = TestApp.useBackend(records)

    @After
    fun drain() = TestApp.drain()

    /**
     * Sends a raw request for the same records. The email argument chooses the user the request is
     * sent as, and type sets the content type. The type is JSON unless a caller overrides it, as
     * benShares does for its multipart upload.
     */
    private fun api(method: String, path: String, body: String? = null, email: String? = null, type: String = "application/json") =
        TestApp.api(records, method, path, body, email, type)

    /** Ben uploads a file and shares it with group [n]'s members. */
    private fun benShares(n: String, name: String) {
        // Boundary token for the hand-built multipart body; it has to match the boundary named in
        // the content type passed to api.
        val b = "b0undary"
        // Uploads one text file called [name] as Ben, and the upload body ends with the closing
        // --boundary-- delimiter. The new file id is taken from the first entry of the response's
        // object array.
        val file = api("POST", "file/uploadMultipleFiles", "--$b\r\nContent-Disposition: form-data; name=\"files\"; filename=\"$name\"\r\n" +
            "Content-Type: text/plain\r\n\r\nshared\r\n--$b--\r\n", "ben@group.test", "multipart/form-data; boundary=$b")
            .getJSONArray("object").getJSONObject(0).getString("_id")
        // Shares that file id with group [n], again as Ben, so the shared file comes from a member
        // other than the tester who later signs in.
        api("POST", "file/share/${group(n)}", """{"files":[{"_id":"$file"}]}""", "ben@group.test")
    }

    /** My contact entry for Ben, as the backend keeps it. */
    private fun myBen(): JSONObject {
        // Needs MyApplication.user to be set, so this only works after signIn; the user is looked
        // up by that id and its contacts array is read.
        val me = api("GET", "User?_id=" + MyApplication.user._id).getJSONArray("object").getJSONObject(0).getJSONArray("contacts")
        // first throws when no contact has Ben's id, so a missing contact fails the test here
        // instead of yielding null.
        return (0 until me.length()).map { me.getJSONObject(it) }.first { it.getJSONObject("user").getString("_id") == ben }
    }

    /** My member entry in group [n]; null once I left. */
    private fun myMembership(n: String): JSONObject? {
        // Reads the group as Ben rather than as the tester whose membership is being checked.
        val users: JSONArray = api("GET", "Group?_id=${group(n)}", email = "ben@group.test").getJSONArray("object").getJSONObject(0).getJSONArray("users")
        // firstOrNull gives null when no member entry carries the tester's id, which is what i10
        // asserts after leaving.
        return (0 until users.length()).map { users.getJSONObject(it) }.firstOrNull { it.getJSONObject("user").getString("_id") == MyApplication.user._id }
    }

    /** The activity the app started last, past the permission requests Robolectric records as started activities. */
    private fun <T : Activity> next(type: Class<T>): T {
        // Each nextStartedActivity call removes one recorded intent, so entries skipped while
        // polling are gone for later calls as well.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // Keeps polling until it pops an intent that names a component; intents without one are
        // dropped.
        TestApp.waitUntil { app.nextStartedActivity?.takeIf { it.component != null }?.also { intent = it } != null }
        // Fails the test if the first activity with a component is not of the expected class.
        assertEquals(type.name, intent!!.component!!.className)
        // Robolectric only records a start, so the activity is built from the captured intent and
        // run through setup here to get a live instance.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Searches only the children the RecyclerView currently has attached, so a row that has not
     * been laid out is never found and the wait does not end.
     */
    private fun RecyclerView.row(text: String): View {
        var row: View? = null
        TestApp.waitUntil {
            row = (0 until childCount).map { getChildAt(it) }.firstOrNull { text in TestApp.texts(it) }
            row != null
        }
        // Safe to dereference because waitUntil returned only after the block reported a match.
        return row!!
    }

    /**
     * Waits until a dialog of that type has created its view. It returns the view of the last
     * matching fragment, so when two of the same type were shown, the later one is used.
     */
    private fun <T : DialogFragment> FragmentActivity.dialog(type: Class<T>): View {
        TestApp.waitUntil { supportFragmentManager.fragments.any { type.isInstance(it) && it.view != null } }
        return supportFragmentManager.fragments.last { type.isInstance(it) }.requireView()
    }

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Reads a TextView's current text as a String so it can be compared with plain string values.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Home tab → Ben's row. */
    private fun benFrom(email: String): ContactActivity {
        // Signs in as [email] and waits for the home contacts list. It clicks the row showing "Ben
        // Group" and returns the ContactActivity that the click starts.
        val home = TestApp.signIn(email)
        TestApp.waitUntil { home.findViewById<RecyclerView>(R.id.recyclerview_contacts) != null }
        home.findViewById<RecyclerView>(R.id.recyclerview_contacts).row("Ben Group").performClick()
        return next(ContactActivity::class.java)
    }

    /** Contacts tab → Groups → the group's row. */
    private fun groupFrom(n: String): GroupActivity {
        // The group row is labelled "Crew " plus the upper-cased key, so "i8" is looked up as
        // "Crew I8" in the groups list of the contacts tab.
        val home = TestApp.signIn("$n@group.test")
        home.findViewById<BottomNavigationView>(R.id.tablayout).selectedItemId = R.id.navigation_contacts
        TestApp.waitUntil { home.findViewById<RecyclerView>(R.id.recyclerview_groups) != null }
        // The click goes to the row's cardViewContact child, not to the row view itself.
        home.findViewById<RecyclerView>(R.id.recyclerview_groups).row("Crew ${n.uppercase()}").findViewById<View>(R.id.cardViewContact).performClick()
        return next(GroupActivity::class.java)
    }

    @Test
    fun h1_contactScreenShowsTheContact() {
        val contact = benFrom("h1@group.test")
        assertEquals("Ben Group", contact.text(R.id.txtContactName))
        assertEquals("Ben Works", contact.text(R.id.txtOrganization))
        assertEquals("ben@group.test", contact.text(R.id.txtEmail))
        // Expects the first letter of the contact's name as the initial, "B" for "Ben Group".
        assertEquals("B", contact.text(R.id.txtInitial))
    }

    @Test
    fun h2_starTogglesFavourite() {
        val contact = benFrom("h2@group.test")
        // Reads the resource id the favourite icon's drawable was created from, so the star's
        // state can be compared by resource.
        val star = { shadowOf(contact.findViewById<ImageView>(R.id.favIcon).drawable).createdFromResId }
        contact.tap(R.id.favsButton)
        // Each tap is followed by a wait on the icon and only then a backend read, so the stored
        // flag is checked after the app has shown the new state.
        TestApp.waitUntil { star() == R.drawable.ic_star_favorite }
        assertTrue(myBen().getBoolean("favorite"))
        contact.tap(R.id.favsButton)
        TestApp.waitUntil { star() == R.drawable.ic_star_border }
        assertFalse(myBen().getBoolean("favorite"))
    }

    @Test
    fun h3_openChatShowsTheConversation() {
        benFrom("h3@group.test").tap(R.id.btnOpenChat)
        val chat = next(ChatActivity::class.java)
        // The chat header is polled because the conversation screen fills its contact name after
        // it starts.
        TestApp.waitUntil { chat.text(R.id.txtContactName) == "Ben Group" }
    }

    @Test
    fun h4_callPlacesACallToTheContact() {
        val contact = benFrom("h4@group.test")
        contact.tap(R.id.btnCreateCall)
        // The call is placed from the DialogContact sheet's button, not the screen button. The
        // wait expects exactly one call created by the tester.
        contact.dialog(DialogContact::class.java).findViewById<View>(R.id.btn_call).performClick()
        TestApp.waitUntil { api("GET", "Call?createdBy=" + MyApplication.user._id).getJSONArray("object").length() == 1 }
    }

    @Test
    fun h5_bellMutesAndUnmutes() {
        val contact = benFrom("h5@group.test")
        contact.tap(R.id.btnSilenceContact)
        val mute = contact.dialog(DialogMute::class.java)
        // Choosing the hr8 option and confirming should store the time value "HR8" on the tester's
        // contact entry for Ben.
        mute.findViewById<RadioButton>(R.id.hr8).performClick()
        mute.findViewById<View>(R.id.btn_mute).performClick()
        TestApp.waitUntil { myBen().getJSONObject("mute").getString("time") == "HR8" }
        // the bell turns to muted once the app has the answer, and only then does a tap unmute
        TestApp.waitUntil { shadowOf(contact.findViewById<ImageView>(R.id.muteIconContact).drawable).createdFromResId == R.drawable.ic_mute_notifications }
        // A second tap on the bell, after it shows muted, should clear the mute flag on the
        // backend entry.
        contact.tap(R.id.btnSilenceContact)
        TestApp.waitUntil { !myBen().getJSONObject("mute").getBoolean("mute") }
    }

    @Test
    fun h6_menuDeleteRemovesTheContact() {
        val contact = benFrom("h6@group.test")
        contact.tap(R.id.imgMenu)
        contact.dialog(DialogMenuContact::class.java).findViewById<View>(R.id.deleteContact).performClick()
        contact.dialog(DialogDeleteContact::class.java).findViewById<View>(R.id.btnDelete).performClick()
        // The contact screen finishes after deletion, and only then is the tester's contacts list
        // checked for Ben's id.
        TestApp.waitUntil { contact.isFinishing }
        val mine = api("GET", "User?_id=" + MyApplication.user._id).getJSONArray("object").getJSONObject(0).getJSONArray("contacts")
        assertTrue((0 until mine.length()).none { mine.getJSONObject(it).getJSONObject("user").getString("_id") == ben })
    }

    @Test
    fun h7_groupsInCommonAreListed() {
        val contact = benFrom("h7@group.test")
        // Waits for the groups-in-common count to read "1" before the toggle expands the list that
        // should then show "Crew H7".
        TestApp.waitUntil { contact.text(R.id.txtNumGroups) == "1" }
        contact.tap(R.id.imgToggleGroups)
        contact.findViewById<RecyclerView>(R.id.recyclerview_groups).row("Crew H7")
    }

    @Test
    fun h8_filesSharedInCommonAndMore() {
        // Ben shares the file before the tester signs in, so it is already on the backend when the
        // contact screen loads its library.
        benShares("h8", "h8-notes.txt")
        val contact = benFrom("h8@group.test")
        contact.findViewById<RecyclerView>(R.id.recyclerview_library).row("h8-notes.txt")
        // btnMore should start FilesSharedActivity; next fails if another activity starts first.
        contact.tap(R.id.btnMore)
        next(FilesSharedActivity::class.java)
    }

    @Test
    fun i1_groupScreenShowsNameAndMembers() {
        val group = groupFrom("i1")
        // Waits for the members adapter to hold three entries, then expects the header count text
        // to start with "3 ".
        TestApp.waitUntil { group.findViewById<RecyclerView>(R.id.recyclerViewMembers).adapter?.itemCount == 3 }
        assertEquals("Crew I1", group.text(R.id.txtNameGroup))
        assertTrue(group.text(R.id.txtNumMermers).startsWith("3 "))
    }

    @Test
    fun i2_renameTheGroup() {
        val group = groupFrom("i2")
        group.tap(R.id.btnNameGroup)
        val dialog = group.dialog(DialogEditNameGroup::class.java)
        dialog.findViewById<EditText>(R.id.txtNameGroup).setText("Renamed I2")
        // The header is asserted right after Save without waiting, so the screen must update
        // before the backend confirms; the backend value is then polled.
        dialog.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Renamed I2", group.text(R.id.txtNameGroup))
        TestApp.waitUntil { api("GET", "Group?_id=${group("i2")}").getJSONArray("object").getJSONObject(0).getString("name") == "Renamed I2" }
    }

    @Test
    fun i3_editTheDescription() {
        val group = groupFrom("i3")
        group.tap(R.id.btnDescriptionGroup)
        val dialog = group.dialog(DialogEditDescriptionGroup::class.java)
        // The description dialog's input field uses the txtNameGroup id, the same id as in the
        // name dialog.
        dialog.findViewById<EditText>(R.id.txtNameGroup).setText("We meet on Mondays")
        dialog.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("We meet on Mondays", group.text(R.id.txtDescriptionGroup))
        TestApp.waitUntil { api("GET", "Group?_id=${group("i3")}").getJSONArray("object").getJSONObject(0).optString("description") == "We meet on Mondays" }
    }

    @Test
    fun i5_starTogglesFavourite() {
        val group = groupFrom("i5")
        group.tap(R.id.favsButton)
        // The !! fails the test with an exception if the tester has no member entry in the group.
        TestApp.waitUntil { myMembership("i5")!!.getBoolean("favorite") }
    }

    @Test
    fun i6_bellMutesTheGroup() {
        val group = groupFrom("i6")
        group.tap(R.id.btnSilenceGroup)
        val mute = group.dialog(DialogMute::class.java)
        // The min15 option is expected to be stored as time "MIN15" on the tester's member entry.
        mute.findViewById<RadioButton>(R.id.min15).performClick()
        mute.findViewById<View>(R.id.btn_mute).performClick()
        TestApp.waitUntil { myMembership("i6")!!.getJSONObject("mute").getString("time") == "MIN15" }
    }

    @Test
    fun i7_callTheGroup() {
        val group = groupFrom("i7")
        group.tap(R.id.btnCreateCall)
        group.dialog(DialogCallGroup::class.java).findViewById<View>(R.id.btn_call).performClick()
        // Counts calls linked to the group's id and expects exactly one.
        TestApp.waitUntil { api("GET", "Call?group=${group("i7")}").getJSONArray("object").length() == 1 }
    }

    @Test
    fun i8_openTheGroupChat() {
        groupFrom("i8").tap(R.id.btnOpenChat)
        val chat = next(ChatActivity::class.java)
        TestApp.waitUntil { chat.text(R.id.txtContactName) == "Crew I8" }
    }

    @Test
    fun i9_addAMemberFromMyContactsUpToTheLimit() {
        groupFrom("i9").tap(R.id.lnrAddGroups)
        val add = next(AddMembersGroupActivity::class.java)
        val list = add.findViewById<RecyclerView>(R.id.recyclerviewAddMembers)
        // Adding Dan is accepted, and adding Cleo after him is refused with the limit_reached
        // toast, so only Dan is added.
        list.row("Dan Group").findViewById<View>(R.id.btnAddContact).performClick()
        list.row("Cleo Group").findViewById<View>(R.id.btnAddContact).performClick()
        assertEquals(add.getString(R.string.limit_reached), ShadowToast.getTextOfLatestToast()?.toString())
        add.tap(R.id.btnAddUsers)
        TestApp.waitUntil { add.isFinishing }
        // Member names are sorted before comparison, so the order the backend returns them in does
        // not matter; Cleo must be absent.
        val users = api("GET", "Group?_id=${group("i9")}").getJSONArray("object").getJSONObject(0).getJSONArray("users")
        assertEquals(listOf("Ben Group", "Dan Group", "I9 Me"), (0 until users.length()).map { users.getJSONObject(it).getJSONObject("user").getString("fullName") }.sorted())
    }

    @Test
    fun i10_leaveTheGroup() {
        val group = groupFrom("i10")
        group.tap(R.id.imgMenu)
        // The menu entry with the btnDeleteGroup id leads to the leave dialog, whose btnDelete
        // confirms leaving.
        group.dialog(DialogMenuGroup::class.java).findViewById<View>(R.id.btnDeleteGroup).performClick()
        group.dialog(DialogLeaveGroup::class.java).findViewById<View>(R.id.btnDelete).performClick()
        TestApp.waitUntil { group.isFinishing }
        // A null membership confirms that no member entry for the tester remains in the group.
        assertEquals(null, myMembership("i10"))
    }

    @Test
    fun i11_filesSharedInTheGroup() {
        benShares("i11", "i11-plan.txt")
        val group = groupFrom("i11")
        // Waits for the files-shared count to start with "1 ", for the single file Ben shared
        // before sign-in.
        TestApp.waitUntil { group.text(R.id.txtNumFilesShared).startsWith("1 ") }
        group.tap(R.id.btnMoreFiles)
        next(FilesSharedActivity::class.java)
    }

    /** The photo sheet → gallery → a picture the test makes, as the picker returns it. */
    private fun pickPhoto(activity: FragmentActivity) {
        // Grants storage permissions first and writes an 8×8 PNG named crew.png into the app's
        // files dir. It then registers Picked under test.picked, the authority of the URI returned
        // as the picked photo. A DialogSelectPhoto must be opening on [activity] when this is
        // called.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, File(app.filesDir, "crew.png").outputStream())
        Robolectric.setupContentProvider(Picked::class.java, "test.picked")
        activity.dialog(DialogSelectPhoto::class.java).findViewById<View>(R.id.btn_select_gallery).performClick()
        // The gallery button must have started an activity for result. Its own request intent is
        // passed back, with RESULT_OK and the crew.png URI as the returned data.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.picked/crew.png")))
    }

    @Test
    fun e9_createAGroupWithAPhotoAndAMember() {
        val home = TestApp.signIn("e9@group.test")
        home.findViewById<BottomNavigationView>(R.id.tablayout).selectedItemId = R.id.navigation_contacts
        TestApp.waitUntil { home.findViewById<View>(R.id.btnCreateGroup) != null }
        // The create sheet is DialogNewGroup. The photo is picked through it first, then the name
        // is set and the member picker is opened.
        home.tap(R.id.btnCreateGroup)
        val sheet = home.dialog(DialogNewGroup::class.java)
        sheet.findViewById<View>(R.id.btnChangeImage).performClick()
        pickPhoto(home)
        sheet.findViewById<EditText>(R.id.txtNameGroup).setText("Crew E9")
        sheet.findViewById<View>(R.id.btnAddContacts).performClick()
        // The picker is launched for result, so it is built by hand from the requested intent. Its
        // result code and intent are later fed back to home.
        val asked = shadowOf(home).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddMembersGroupActivity::class.java, asked.intent).setup().get()
        add.findViewById<RecyclerView>(R.id.recyclerviewAddMembers).row("Ben Group").findViewById<View>(R.id.btnAddContact).performClick()
        add.tap(R.id.btnAddUsers)
        shadowOf(home).receiveResult(asked.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        // Save is pressed only after the sheet's fileGroup has been filled from the picked photo.
        TestApp.waitUntil { (home.supportFragmentManager.fragments.last { it is DialogNewGroup } as DialogNewGroup).fileGroup != null }
        sheet.findViewById<View>(R.id.btnSave).performClick()
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == home.getString(R.string.created_success) }
        home.findViewById<RecyclerView>(R.id.recyclerview_groups).row("Crew E9")
        val crew = api("GET", "Group?name=Crew%20E9").getJSONArray("object").getJSONObject(0)
        // Two users are expected: the tester who created the group and Ben, who was added in the
        // picker.
        assertEquals(2, crew.getJSONArray("users").length())
        assertTrue(crew.getJSONObject("image").getString("_id").isNotEmpty())
    }

    @Test
    fun i4_changeTheGroupPhoto() {
        val group = groupFrom("i4")
        group.tap(R.id.btnChangeImage)
        pickPhoto(group)
        // optBoolean gives false while the field is absent, so the wait holds until the backend
        // reports a custom image for the group.
        TestApp.waitUntil { api("GET", "Group?_id=${group("i4")}").getJSONArray("object").getJSONObject(0).optBoolean("hasCustomImage") }
    }
}
