package com.gallerio.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.LoginActivity
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.dialogs.DialogReceiveCall
import com.gallerio.android.services.apiRetrofit.HttpClient
import com.gallerio.android.services.socket.SocketCalls
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.gallerio.android.utils.Utils
import org.robolectric.Robolectric
import unnamed.SocketChat
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Base64

/** Starts stubs/backend for the tests and drives the app as its user would. */
object TestApp {
    private val backends = HashMap<String?, String>()

    /** The URL of a stubs/backend process (one per initial-records file), started on first use. */
    fun backend(records: String? = null): String = backends.getOrPut(records) {
        val port = ServerSocket(0).use { it.localPort }
        val command = mutableListOf("node", "stubs/backend/server.js")
        if (records != null) command += File("src/test/resources/$records").absolutePath
        val process = ProcessBuilder(command).redirectErrorStream(true).apply { environment()["PORT"] = "$port" }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = BufferedReader(InputStreamReader(process.inputStream))
        while (true) {
            val line = out.readLine() ?: throw IllegalStateException("stubs/backend did not start")
            if (line.contains("listening")) break
        }
        Thread { while (out.readLine() != null) Unit }.start()
        "http://127.0.0.1:$port/"
    }

    /** Points the app at a backend, as the app's own setting does, after dropping what the last test's app cached. */
    fun useBackend(records: String? = null) = start(backend(records))

    /** A device with its own id, the app pointed at [url]. */
    fun start(url: String) {
        Utils.pref = null
        Utils.editor = null
        HttpClient.retrofit = null
        MyApplication.subscription = null
        MyApplication.contacts = ArrayList()
        MyApplication.conversations.clear()
        MyApplication.notifications = ArrayList()
        MyApplication.files = ArrayList()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // the device plays the app's ringtone (Robolectric's player knows no media of its own); it lasts
        // longer than any test, as Robolectric's player schedules a looping medium's restart twice each time it ends
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600000, 0) }
        Utils.setHost(app, url)
    }

    /** Lets the main looper run (with its clock) and the network answer until [done] holds. */
    fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Launches the activity that the app started last, as Android would. */
    fun <T : Activity> next(expected: Class<T>): T {
        var intent: Intent? = null
        // permission requests are started activities too, with no class of the app's
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { if (it.component != null) intent = it } != null && intent != null }
        check(intent!!.component!!.className == expected.name) { "started ${intent!!.component!!.className}" }
        return Robolectric.buildActivity(expected, intent).setup().get()
    }

    /** Every text shown under [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Signs in through LoginActivity as [email] (an account of the sign-in stand-in is made with a verified address if
     * there is none; a user seeded in the backend's records is bound by its e-mail) and opens Home once the profile is in.
     */
    fun signIn(email: String, name: String = "Test User", password: String = "abc12345!"): HomeActivity {
        val app = RuntimeEnvironment.getApplication()
        Utils.setBoolean(app, "onboarding", true)
        val auth = FirebaseAuth.getInstance()
        if (!auth.signInWithEmailAndPassword(email, password).isSuccessful) {
            auth.createUserWithEmailAndPassword(email, password)
            auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
        }
        auth.currentUser!!.sendEmailVerification()
        auth.signOut()
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().onLoginPassword(email, password)
        val home = next(HomeActivity::class.java)
        waitUntil { MyApplication.user._id == Utils.getString(app, "_id") && MyApplication.user.email == email }
        return home
    }

    /** Lets the requests still on their way finish in the test that made them, so their answers do not reach the next test's screens. */
    fun drain() {
        val calls = (HttpClient.retrofit?.callFactory() as? OkHttpClient)?.dispatcher() ?: return
        try {
            waitUntil(5000) { calls.runningCallsCount() == 0 }
        } catch (e: AssertionError) {
            calls.cancelAll()
        }
    }

    /** The uid that the records files give a seeded user. */
    fun uid(email: String) = "uid-" + email.substringBefore('@')

    /** Signs in as a seeded user, its sign-in account keeping the seeded uid. */
    fun signInSeeded(email: String): HomeActivity {
        val account = JSONObject().put("uid", uid(email)).put("email", email).put("password", "abc12345!").put("verified", true)
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_auth_accounts", Context.MODE_PRIVATE).edit().putString("account:$email", account.toString()).commit()
        return signIn(email)
    }

    /** SocketCalls keeps the host it was made with; a new instance points at this test's backend. */
    fun resetCallSocket() {
        SocketCalls.instance.disconnect()
        SocketCalls::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /** A REST call to the backend of [records] as [email] (a seeded user who never signs in), or as the signed-in user. */
    fun api(records: String, method: String, path: String, body: String? = null, email: String? = null, type: String = "application/json"): JSONObject {
        val token = if (email == null) FirebaseAuth.getInstance().currentUser!!.getIdToken(false).result!!.token
        else "stub-token:" + Base64.getUrlEncoder().encodeToString("""{"uid":"${uid(email)}","email":"$email"}""".toByteArray())
        val c = URL(backend(records) + "api/v2.1.0/" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null || method == "POST") {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write((body ?: "{}").toByteArray()) }
        }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** The chat's socket is connected and has had time to join the conversation's room, as a user's first look gives it. */
    fun chatJoined() {
        val socket = SocketChat::class.java.getDeclaredField("socket").apply { isAccessible = true }
        waitUntil { (socket.get(SocketChat.instance) as io.socket.client.Socket?)?.connected() == true }
        runCatching { waitUntil(1000) { false } }
    }

    /** Ana signs in, Ben calls her and she accepts: the in-call screen opens (with the call's id). */
    fun acceptedCall(records: String): Pair<TwilioActivity, String> {
        val home: HomeActivity = signInSeeded("ana@example.com")
        waitUntil { SocketCalls.instance.socketCalls?.connected() == true }
        val id = api(records, "POST", "Call/create/" + MyApplication.user._id, email = "ben@example.com").getJSONObject("object").getString("_id")
        waitUntil { home.supportFragmentManager.fragments.any { it is DialogReceiveCall && it.view != null } }
        (home.supportFragmentManager.fragments.last { it is DialogReceiveCall } as DialogReceiveCall).requireView()
            .findViewById<View>(R.id.btn_accept).performClick()
        return next(TwilioActivity::class.java) to id
    }
}
