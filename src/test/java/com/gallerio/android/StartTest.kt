/*
 * Drives the app's first screens under Robolectric against a stubs/backend process, the way a user
 * would: splash routing, onboarding, register, sign-in, social sign-in and password reset. setUp
 * points the app at a backend with no records file and clears cached app state. LoginActivity's
 * current fragment is reached through shows, which waits for it before the form helpers type and
 * tap inside its view. Outcomes are read from started intents, toasts, the stored "_id" preference
 * and MyApplication.user.
 */
package com.gallerio.android

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.LoginActivity
import com.gallerio.android.activities.OnboardingActivity
import com.gallerio.android.activities.SplashActivity
import com.gallerio.android.dialogs.DialogUnverifiedEmail
import com.gallerio.android.fragments.login.ConfirmEmailFragment
import com.gallerio.android.fragments.login.ForgotPasswordFragment
import com.gallerio.android.fragments.login.LoginFragment
import com.gallerio.android.fragments.login.RegisterFragment
import com.gallerio.android.fragments.login.RestorePasswordFragment
import com.gallerio.android.utils.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Jobs A1–A10: splash, onboarding, and the sign-in screens, against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The backend process for the default records is started once and reused, so accounts made in
     * one test stay; each test here registers its own address.
     */
    @Before
    fun setUp() = TestApp.useBackend()

    /**
     * Marks onboarding as seen before building; setup() takes the activity through create, start
     * and resume with the given intent.
     */
    private fun login(intent: Intent = Intent(app, LoginActivity::class.java)): LoginActivity {
        Utils.setBoolean(app, "onboarding", true)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /**
     * Polls the main looper (up to TestApp.waitUntil's 15 s) until the container holds a fragment
     * of that type; requireView throws if the fragment has no view yet.
     */
    private fun <T : Fragment> LoginActivity.shows(type: Class<T>): View {
        TestApp.waitUntil { type.isInstance(supportFragmentManager.findFragmentById(R.id.loginContainer)) }
        return supportFragmentManager.findFragmentById(R.id.loginContainer)!!.requireView()
    }

    /**
     * Focuses the field first, as a user does, then replaces its whole text, which runs any text
     * watcher on it.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).run { requestFocus(); setText(text) }

    /**
     * Asserting enabled first makes a disabled button fail the test rather than have the click
     * ignored.
     */
    private fun View.tap(id: Int) = findViewById<View>(id).run { assertTrue("enabled", isEnabled); performClick() }

    /**
     * Null when no toast has been shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Each started intent is taken off the queue as it is read, so successive calls see successive
     * starts; an intent with no component fails the !! below, unlike TestApp.next, which skips
     * those.
     */
    private fun startedClass(): String {
        var intent: Intent? = null
        TestApp.waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!.component!!.className
    }

    /** Registers through the register form; returns the e-mail shown by the unverified-address dialog. */
    private fun register(activity: LoginActivity, email: String, password: String): String {
        val form = activity.shows(RegisterFragment::class.java)
        form.type(R.id.txtName, "Ana Test")
        form.type(R.id.email, email)
        form.type(R.id.password, password)
        // Clicked without tap's enabled check, toggling the box once.
        form.findViewById<View>(R.id.checkboxRegister).performClick()
        form.tap(R.id.btnRegister)
        // The dialog is found by its tag and is only read once its view exists.
        TestApp.waitUntil { activity.supportFragmentManager.findFragmentByTag("unverifiedEmail")?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("unverifiedEmail") as DialogUnverifiedEmail
        return dialog.requireView().findViewById<TextView>(R.id.unverified_email).text.toString()
    }

    /**
     * Only submits the form; callers check the result by toasts, started activities or
     * preferences.
     */
    private fun signIn(activity: LoginActivity, email: String, password: String) {
        val form = activity.shows(LoginFragment::class.java)
        form.type(R.id.email, email)
        form.type(R.id.password, password)
        form.tap(R.id.btnLogin)
    }

    @Test
    fun a1_splashShowsVersionAndRoutesFirstRunToOnboardingThenLoginThenHome() {
        // Three splash launches: with no flags set it starts onboarding, with "onboarding" set it
        // starts login, and with a stored "_id" as well it starts Home.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Version 1.1.5", splash.findViewById<TextView>(R.id.txtVersionNumber).text.toString())
        assertEquals(OnboardingActivity::class.java.name, startedClass())
        Utils.setBoolean(app, "onboarding", true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, startedClass())
        Utils.setString(app, "_id", "5f0000000000000000000001")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(HomeActivity::class.java.name, startedClass())
    }

    @Test
    fun a2_onboardingShowsSixStepsWithDotsAndIsSeenOnce() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Only opening onboarding has already set the flag, with no page turned.
        assertTrue(Utils.getBoolean(app, "onboarding"))
        val pager = onboarding.findViewById<ViewPager>(R.id.pager)
        assertEquals(6, pager.adapter!!.count)
        assertEquals(6, (onboarding.findViewById<View>(R.id.pager_count_dots) as android.view.ViewGroup).childCount)
        assertTrue(TestApp.texts(pager).contains(app.getString(R.string.onboarding_title_1)))
        // Index 5 is the sixth and last page; its description appears after the looper runs.
        pager.currentItem = 5
        TestApp.waitUntil { TestApp.texts(pager).contains(app.getString(R.string.onboarding_description_6)) }
    }

    @Test
    fun a3_a4_onboardingLeadsToLoginOrRegister() {
        // A fresh onboarding activity per button; TestApp.next launches the started LoginActivity
        // with its own intent.
        Robolectric.buildActivity(OnboardingActivity::class.java).setup().get().findViewById<View>(R.id.txtLogin).performClick()
        TestApp.next(LoginActivity::class.java).shows(LoginFragment::class.java)
        Robolectric.buildActivity(OnboardingActivity::class.java).setup().get().findViewById<View>(R.id.btnRegister).performClick()
        TestApp.next(LoginActivity::class.java).shows(RegisterFragment::class.java)
    }

    @Test
    fun a5_a7_a10_registerThenSignInLandsOnHome() {
        // The "register" action makes the activity show RegisterFragment first.
        val activity = login(Intent(app, LoginActivity::class.java).putExtra("action", "register"))
        assertEquals("ana@example.com", register(activity, "ana@example.com", "abc12345!"))
        (activity.supportFragmentManager.findFragmentByTag("unverifiedEmail") as DialogUnverifiedEmail)
            .requireView().findViewById<View>(R.id.btn_back_login).performClick()
        // Registering and going back to login still leaves "_id" empty; only the sign-in below
        // sets it.
        assertEquals("", Utils.getString(app, "_id"))
        signIn(activity, "ana@example.com", "abc12345!")
        val home = TestApp.next(HomeActivity::class.java)
        // The stored id has to be 24 lowercase hex characters.
        assertTrue(Utils.getString(app, "_id").matches(Regex("[0-9a-f]{24}")))
        assertEquals("ana@example.com", MyApplication.user.email)
        // Selecting the home tab has to show the empty recent-calls text.
        home.findViewById<BottomNavigationView>(R.id.tablayout).selectedItemId = R.id.navigation_home
        TestApp.waitUntil { TestApp.texts(home.window.decorView).contains("You have no recent calls") }
    }

    @Test
    fun a5_wrongPasswordOrBadEmailDoNotSignIn() {
        val activity = login(Intent(app, LoginActivity::class.java).putExtra("action", "register"))
        register(activity, "bob@example.com", "abc12345!")
        // Puts a new LoginFragment wired to the activity straight into the container; commitNow
        // makes it present for shows at once.
        activity.supportFragmentManager.beginTransaction().replace(R.id.loginContainer, LoginFragment().apply { setCallback(activity) }).commitNow()
        val form = activity.shows(LoginFragment::class.java)
        // "bob@example" fails the e-mail check while typing, so the error is set and btnLogin
        // stays disabled without a tap.
        form.type(R.id.email, "bob@example")
        form.type(R.id.password, "x")
        assertEquals(app.getString(R.string.invalid_email), form.findViewById<TextInputLayout>(R.id.tilEmail).error)
        assertFalse(form.findViewById<View>(R.id.btnLogin).isEnabled)
        signIn(activity, "bob@example.com", "wrong-password")
        TestApp.waitUntil { toast()?.contains("password is invalid") == true }
        assertEquals("", Utils.getString(app, "_id"))
        // No activity was started by the failed sign-in.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun a6_socialButtonSignsInWithTheDeviceAccount() {
        val form = login().shows(LoginFragment::class.java)
        // With no Google account on the device the first tap only gives a toast.
        form.tap(R.id.buttonGoogleLogin)
        TestApp.waitUntil { toast()?.contains("google.com is not available") == true }
        // the device's part: a Google account on it
        AccountManager.get(app).addAccountExplicitly(Account("zoe@example.com", "com.google"), null, null)
        form.tap(R.id.buttonGoogleLogin)
        // The second tap signs in with the added account and starts Home.
        assertEquals(HomeActivity::class.java.name, startedClass())
        assertEquals("zoe@example.com", MyApplication.user.email)
    }

    @Test
    fun a8_a9_forgotPasswordSendsResetAndTheLinkSetsANewPassword() {
        val activity = login(Intent(app, LoginActivity::class.java).putExtra("action", "register"))
        register(activity, "eve@example.com", "abc12345!")
        // Called on the activity directly to open the forgot-password form.
        activity.onForgotPassword()
        var form = activity.shows(ForgotPasswordFragment::class.java)
        form.type(R.id.email, "nobody@example.com")
        form.tap(R.id.btnResetPassword)
        // An unknown address gives a toast and the form stays.
        TestApp.waitUntil { toast()?.contains("no user record") == true }
        form.type(R.id.email, "eve@example.com")
        form.tap(R.id.btnResetPassword)
        val confirm = activity.shows(ConfirmEmailFragment::class.java)
        assertTrue(confirm.findViewById<TextView>(R.id.txtEmail).text.contains("eve@example.com"))
        // Opening the mail app returns to the forgot-password form.
        confirm.tap(R.id.btnOpenEmail)
        form = activity.shows(ForgotPasswordFragment::class.java)

        // the mail's link opens the activity whose intent filter matches it, as Android does
        val link = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.substringAfter(": ")
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The link has to resolve through the manifest's intent filters to LoginActivity.
        assertEquals(LoginActivity::class.java.name, app.packageManager.resolveActivity(open, 0)!!.activityInfo.name)
        // A new LoginActivity opened with the link shows the restore form.
        val reset = login(open)
        val restore = reset.shows(RestorePasswordFragment::class.java)
        restore.type(R.id.password, "newPass123!")
        restore.type(R.id.confirmPassword, "newPass123!")
        restore.tap(R.id.btnRestorePassword)
        // Signing in on the same activity with the new password has to start Home.
        signIn(reset, "eve@example.com", "newPass123!")
        assertEquals(HomeActivity::class.java.name, startedClass())
    }

    @Test
    fun a7_weakPasswordMessageStatesTheRule() {
        val form = login(Intent(app, LoginActivity::class.java).putExtra("action", "register")).shows(RegisterFragment::class.java)
        // Seven letters with no digit or symbol is too short and lacks two of the required kinds,
        // so the error states the whole rule.
        form.type(R.id.password, "abcdefg")
        assertTrue(form.findViewById<TextInputLayout>(R.id.tilPassword).error!!.contains("at least 8 characters, with a letter, a digit and a symbol"))
    }
}
