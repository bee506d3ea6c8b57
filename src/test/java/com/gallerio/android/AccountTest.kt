/*
 * Robolectric tests for the account tab, account screens, server error screens and the
 * no-connection dialog, each run against the backend records chosen in setUp. Most tests sign in
 * through account(), then reach a child page of ProfileFragment with page<T>(), a dialog with
 * dialog<T>() or a newly started activity with next(). next() builds the screen from the intent
 * the app fired, because Robolectric records started activities instead of launching them.
 * homeOf() builds Home for a device already signed in, so the error tests can point it at a server
 * that refuses or fails.
 */
package com.gallerio.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.gallerio.android.activities.ChangePasswordActivity
import com.gallerio.android.activities.EditInfoActivity
import com.gallerio.android.activities.ErrorStatusActivity
import com.gallerio.android.activities.ErrorSubscriptionActivity
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.LoginActivity
import com.gallerio.android.activities.PrivacyPolicyActivity
import com.gallerio.android.activities.StorageActivity
import com.gallerio.android.dialogs.DialogBottomSheets
import com.gallerio.android.dialogs.DialogLogout
import com.gallerio.android.dialogs.DialogNoWifi
import com.gallerio.android.dialogs.DialogSelectPhoto
import com.gallerio.android.fragments.home.ProfileFragment
import com.gallerio.android.fragments.home.profile.GeneralFragment
import com.gallerio.android.fragments.home.profile.HistoryFragment
import com.gallerio.android.fragments.home.profile.SubscriptionFragment
import com.gallerio.android.utils.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** Jobs P1–P8 (account tab) and Q1–Q3 (error screens, no network), against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each use reads the application of the test now running instead of one kept from
     * an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val email = "paula@example.com"

    @Before
    fun setUp() {
        // Runs before every test, so each test starts from the account records file.
        TestApp.useBackend("account-users.json")
        // Grants storage access up front, so the photo and storage flows find both permissions
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * The text of the latest toast, or null when no toast has been shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Signs in (a seeded user is bound to the first test signing in as it) and opens the account tab. */
    private fun account(user: String = email): HomeActivity {
        val home = TestApp.signIn(user, "Paula Acct")
        home.findViewById<BottomNavigationView>(R.id.tablayout).selectedItemId = R.id.navigation_account
        // Selecting the tab swaps the fragment later, so this waits for a resumed ProfileFragment
        // before any caller looks up its views.
        TestApp.waitUntil { (home.supportFragmentManager.findFragmentById(R.id.fragmentHome) as? ProfileFragment)?.isResumed == true }
        return home
    }

    private inline fun <reified T : Fragment> HomeActivity.page(): View {
        // A lambda, so each poll reads the child fragments again; orEmpty gives an empty list
        // while no ProfileFragment is shown, so the wait keeps going instead of failing.
        val pages = { (supportFragmentManager.findFragmentById(R.id.fragmentHome) as? ProfileFragment)?.childFragmentManager?.fragments.orEmpty() }
        // Waits for a page of type T whose view exists, because requireView below throws while the
        // view is null.
        TestApp.waitUntil { pages().any { it is T && it.view != null } }
        return pages().first { it is T }.requireView()
    }

    /**
     * The last match is taken, so the newest dialog of that type wins when an older one is still
     * attached.
     */
    private inline fun <reified T : DialogFragment> FragmentActivity.dialog(): View {
        TestApp.waitUntil { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.last { it is T }.requireView()
    }

    /**
     * Focuses the field before setting its text, as a user typing into it would.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).run { requestFocus(); setText(text) }

    /** Launches the screen of [type] the app started last, passing over the system screens (permission requests) it asked for. */
    private fun <T : Activity> next(type: Class<T>): T {
        // Filled inside the wait and read after it.
        var intent: Intent? = null
        TestApp.waitUntil {
            // Each poll pulls started intents until the queue is empty or one names the wanted
            // class; the intents passed over are consumed, so a later next() cannot find them.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.also { intent = it } != null
        }
        // setup() runs the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Texts of the whole window, dialogs drawn into it excluded.
     */
    private fun shown(activity: Activity) = TestApp.texts(activity.window.decorView)

    @Test
    fun p1_profileShowsMeAndANewPhotoBecomesMyAvatar() {
        val home = account()
        // Besides name and email, the header shows the single letter "P", the first letter of the
        // name.
        assertTrue(shown(home).containsAll(listOf("Paula Acct", email, "P")))
        // Writes a small PNG into the app's files directory, to be handed back as the picked
        // image.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, File(app.filesDir, "face.png").outputStream())
        // Registers the Picked provider under the authority the content uri below uses, so the app
        // can open that uri.
        Robolectric.setupContentProvider(Picked::class.java, "test.picked")
        home.findViewById<View>(R.id.btnChangeImage).performClick()
        home.dialog<DialogSelectPhoto>().findViewById<View>(R.id.btn_select_gallery).performClick()
        // The gallery button starts an activity for a result; answering that request with
        // RESULT_OK and the uri acts as the picker returning an image.
        val asked = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.picked/face.png")))
        // The photo url turns into a preview path only after the upload has been handled.
        TestApp.waitUntil { MyApplication.user.photoURL!!.contains("file/preview/") }
        // The same url must also reach the Firebase user's profile.
        assertEquals(MyApplication.user.photoURL, FirebaseAuth.getInstance().currentUser!!.photoUrl.toString())
    }

    @Test
    fun p2_editInfoSavesNameAndCompany() {
        val home = account("pablo@example.com")
        // the screen shows the cached company, then the server's once it answers, over anything typed before:
        // a cached value unlike the server's tells when it has answered
        MyApplication.user.company = "Cached"
        home.page<GeneralFragment>().findViewById<View>(R.id.btnInfoAccount).performClick()
        val edit = next(EditInfoActivity::class.java)
        // Waits for the server's company, so the edits below are not overwritten when the server
        // answers.
        TestApp.waitUntil { edit.findViewById<EditText>(R.id.txtCompany).text.toString() == "Acme" }
        // The email field is filled in for the signed-in account.
        assertEquals("pablo@example.com", edit.findViewById<EditText>(R.id.txtEmail).text.toString())
        edit.type(R.id.txtName, "Paula Nueva")
        edit.type(R.id.txtCompany, "NewCo")
        edit.findViewById<View>(R.id.btnSave).performClick()
        // The screen finishes only once the save is done, so the cached user is read after this.
        TestApp.waitUntil { edit.isFinishing }
        assertEquals("Paula Nueva", MyApplication.user.fullName)
        assertEquals("NewCo", MyApplication.user.company)
    }

    @Test
    fun p2_aNameSavedEmptyLeavesNoInitialOnTheAccountTab() {
        val home = account("nameless@example.com")
        home.page<GeneralFragment>().findViewById<View>(R.id.btnInfoAccount).performClick()
        val edit = next(EditInfoActivity::class.java)
        edit.type(R.id.txtName, "")
        edit.findViewById<View>(R.id.btnSave).performClick()
        TestApp.waitUntil { edit.isFinishing }
        // back on the account tab
        home.supportFragmentManager.findFragmentById(R.id.fragmentHome)!!.onResume()
        assertEquals("", home.findViewById<TextView>(R.id.txtInitial).text.toString())
    }

    @Test
    fun p3_changePasswordThenSignInWithIt() {
        val home = account()
        home.page<GeneralFragment>().findViewById<View>(R.id.btnChangePassword).performClick()
        val change = next(ChangePasswordActivity::class.java)
        change.type(R.id.password, "newPass9!")
        change.type(R.id.confirmPassword, "newPass8!")
        change.findViewById<View>(R.id.btnRestorePassword).performClick()
        // Mismatched passwords only raise this toast; the screen stays open for another try.
        assertEquals(app.getString(R.string.verify_password_message), toast())
        change.type(R.id.confirmPassword, "newPass9!")
        change.findViewById<View>(R.id.btnRestorePassword).performClick()
        // Matching passwords end in a bottom sheet confirming the change.
        val done = change.dialog<DialogBottomSheets>()
        assertEquals(app.getString(R.string.message_password_restored), done.findViewById<TextView>(R.id.txtMessage).text.toString())
        done.findViewById<View>(R.id.btnAccept).performClick()
        // Accepting the sheet closes the password screen.
        assertTrue(change.isFinishing)
        FirebaseAuth.getInstance().signOut()
        // Signing in again with the new password shows that the change reached Firebase.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "newPass9!").isSuccessful)
    }

    @Test
    fun p4_p5_generalOpensStorageAndPrivacy() {
        val home = account()
        val general = home.page<GeneralFragment>()
        // Waits until the storage size has been filled in as "0 B".
        TestApp.waitUntil { general.findViewById<TextView>(R.id.txtStorage).text == "0 B" }
        general.findViewById<View>(R.id.btnStorage).performClick()
        val storage = next(StorageActivity::class.java)
        TestApp.waitUntil { storage.findViewById<TextView>(R.id.txtSizeImages).text == "0 B" }
        general.findViewById<View>(R.id.btnPrivacyPolicy).performClick()
        val privacy = next(PrivacyPolicyActivity::class.java)
        val tabs = privacy.findViewById<TabLayout>(R.id.tablayout)
        // The privacy screen has exactly two tabs, terms of service first and the privacy notice
        // second.
        assertEquals(listOf(app.getString(R.string.service_terms_title), app.getString(R.string.notice_of_privacy_title)),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun p6_logoutSignsOutAndOpensLogin() {
        val home = account()
        home.page<GeneralFragment>().findViewById<View>(R.id.btnLogout).performClick()
        home.dialog<DialogLogout>().findViewById<View>(R.id.btn_logout).performClick()
        next(LoginActivity::class.java)
        // Logging out clears the stored "_id" to an empty string.
        assertEquals("", Utils.getString(app, "_id"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Home finishes, so going back after logging out does not show it.
        assertTrue(home.isFinishing)
    }

    @Test
    fun p7_p8_unpaidUserHasNoCallsAndAnEmptyPlanCard() {
        val home = account()
        val history = home.page<HistoryFragment>()
        // An account without a paid plan shows the empty history state.
        TestApp.waitUntil { history.findViewById<View>(R.id.historyEmptyState).visibility == View.VISIBLE }
        val plan = home.page<SubscriptionFragment>()
        // The plan card keeps an empty name and never gets a features adapter.
        assertEquals("", plan.findViewById<TextView>(R.id.txtNameSuscription).text.toString())
        assertNull(plan.findViewById<RecyclerView>(R.id.recyclerViewFeature).adapter)
    }

    /** A signed-in device whose server rejects or fails every request opens Home. */
    private fun homeOf(url: String?): HomeActivity {
        // With null the account records from setUp stay in use, and this account is not among
        // them; q2 passes its own failing server instead.
        if (url != null) TestApp.start(url)
        val auth = FirebaseAuth.getInstance()
        // Signs in, or creates the account when sign-in fails, so either way a Firebase user is
        // current.
        if (!auth.signInWithEmailAndPassword("ghost@example.com", "abc12345!").isSuccessful) auth.createUserWithEmailAndPassword("ghost@example.com", "abc12345!")
        // Marks onboarding as done and stores a fixed "_id", so Home opens directly without the
        // sign-in flow.
        Utils.setBoolean(app, "onboarding", true)
        Utils.setString(app, "_id", "5f00000000000000000000aa")
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    @Test
    fun q1_unknownAccountGets401AndCanWriteToTheCompany() {
        homeOf(null)
        // Requests for an account the backend does not know are answered 401, and that opens the
        // subscription error form.
        val form = next(ErrorSubscriptionActivity::class.java)
        form.type(R.id.txtName, "Ghost")
        form.type(R.id.txtEmail, "ghost@example.com")
        form.type(R.id.txtPhoneNumber, "555 0100")
        form.type(R.id.txtMessage, "My account stopped working")
        form.findViewById<View>(R.id.btn_send).performClick()
        TestApp.waitUntil { form.isFinishing }
        // The toast text is the app's own Spanish confirmation that the message went out.
        assertEquals("Tu correo se ha enviado con exito", toast())
    }

    @Test
    fun q2_serverErrorShowsTheErrorPageAndLaterGoesHome() {
        // Port 0 lets the system pick a free port, read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers 500 with the usual envelope, error true and a null object.
        server.createContext("/") { ex ->
            val body = """{"error":true,"message":"boom","object":null}""".toByteArray()
            // The length header goes out before the body; closing the body stream ends the
            // exchange.
            ex.sendResponseHeaders(500, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            homeOf("http://127.0.0.1:${server.address.port}/")
            val error = next(ErrorStatusActivity::class.java)
            // A 500 opens the error screen with both texts for that status.
            assertTrue(shown(error).containsAll(listOf(app.getString(R.string.error_500_text_1), app.getString(R.string.error_500_text_2))))
            error.findViewById<View>(R.id.btn_later).performClick()
            // "Later" starts Home again and finishes the error screen.
            next(HomeActivity::class.java)
            assertTrue(error.isFinishing)
        } finally {
            // Stops the server at once, even when an assertion above failed.
            server.stop(0)
        }
    }

    @Test
    fun p8_planListsEveryFeature() {
        val home = TestApp.signIn("sofia@example.com")
        val tabs = home.findViewById<BottomNavigationView>(R.id.tablayout)
        // The Home tab loads the subscription, so it is visited first and the wait below holds
        // until that load is done.
        tabs.selectedItemId = R.id.navigation_home
        TestApp.waitUntil { MyApplication.subscription != null }
        tabs.selectedItemId = R.id.navigation_account
        val features = home.page<SubscriptionFragment>().findViewById<RecyclerView>(R.id.recyclerViewFeature)
        // Every feature of the plan is listed, not just the first.
        TestApp.waitUntil { TestApp.texts(features).containsAll(listOf("Video calls", "Shared files")) }
    }

    @Test
    fun q3_lostNetworkShowsTheNoConnectionDialogUntilItIsBack() {
        val home = TestApp.signIn(email)
        // A lambda, so each poll checks the dialogs again.
        val shown = { home.supportFragmentManager.fragments.any { it is DialogNoWifi && it.isShow } }
        // A connectivity broadcast flagged as having no connection makes the dialog show.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        TestApp.waitUntil(done = shown)
        // The same broadcast without the flag makes the dialog go away again.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestApp.waitUntil { !shown() }
    }
}
