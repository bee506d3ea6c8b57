package com.gallerio.android

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.custom.view.CirclePointer
import com.gallerio.android.activities.FinishCallActivity
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.dialogs.DialogReceiveCall
import com.gallerio.android.fragments.call.FeedbackSavedFragment
import com.gallerio.android.fragments.call.RateFragment
import com.gallerio.android.fragments.call.ReviewFragment
import com.gallerio.android.services.socket.SocketCalling
import com.gallerio.android.services.socket.SocketCalls
import io.socket.client.IO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs N1–N16: the in-call screen (TwilioActivity) with the Twilio stand-in, against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class InCallTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val records = "calls-users.json"

    @Before
    fun setUp() {
        TestApp.resetCallSocket()
        TestApp.useBackend(records)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    private fun api(email: String, method: String, path: String) = TestApp.api(records, method, path, email = email)

    private fun call(email: String, id: String) = api(email, "GET", "Call/callsHistory").getJSONArray("object").let { days ->
        (0 until days.length()).flatMap { d -> days.getJSONObject(d).getJSONArray("calls").let { c -> (0 until c.length()).map { c.getJSONObject(it) } } }
    }.first { it.getString("_id") == id }

    /** Ana signs in, Ben calls her and she accepts: the in-call screen opens. */
    private fun acceptedCall(): Pair<TwilioActivity, String> {
        val home: HomeActivity = TestApp.signInSeeded("ana@example.com")
        TestApp.waitUntil { SocketCalls.instance.socketCalls?.connected() == true }
        val id = api("ben@example.com", "POST", "Call/create/" + MyApplication.user._id).getJSONObject("object").getString("_id")
        TestApp.waitUntil { home.supportFragmentManager.fragments.any { it is DialogReceiveCall && it.view != null } }
        (home.supportFragmentManager.fragments.last { it is DialogReceiveCall } as DialogReceiveCall).requireView()
            .findViewById<View>(R.id.btn_accept).performClick()
        return TestApp.next(TwilioActivity::class.java) to id
    }

    @Test
    fun n1_joiningConnectsTheRoomAndMarksTheCallActive() {
        val (twilio, id) = acceptedCall()
        TestApp.waitUntil { call("ben@example.com", id).getString("status") == "ACTIVE" }
        assertEquals(MyApplication.user._id, call("ben@example.com", id).getJSONArray("participants").getString(0))
        assertTrue(!twilio.isFinishing)
    }

    @Test
    fun n3_muteTogglesTheMicrophoneIcon() {
        val (twilio, id) = acceptedCall()
        TestApp.waitUntil { call("ben@example.com", id).getString("status") == "ACTIVE" }
        val mute = twilio.findViewById<ImageView>(R.id.muteBtn)
        mute.performClick()
        assertEquals(R.drawable.ic_microphone_off, shadowOf(mute.drawable).createdFromResId)
        mute.performClick()
        assertEquals(R.drawable.ic_microphone, shadowOf(mute.drawable).createdFromResId)
    }

    @Test
    fun n14_k3_hangingUpFinishesTheCallThenTheSummarySavesTheRecording() {
        val (twilio, id) = acceptedCall()
        TestApp.waitUntil { call("ben@example.com", id).getString("status") == "ACTIVE" }
        twilio.findViewById<View>(R.id.hangUpBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var intent: Intent? = null
        TestApp.waitUntil { generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == FinishCallActivity::class.java.name }?.also { intent = it } != null }
        assertEquals("FINISHED", call("ben@example.com", id).getString("status"))
        val finish = Robolectric.buildActivity(FinishCallActivity::class.java, intent).setup().get()
        TestApp.waitUntil { finish.findViewById<TextView>(R.id.txtTimeCall).text.matches(Regex("\\d+:\\d\\d:\\d\\d")) }
        finish.findViewById<View>(R.id.saveCall).performClick()
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == "Call Saved" }
        assertTrue(call("ben@example.com", id).getJSONArray("userRecords").getJSONObject(0).getBoolean("record"))
    }

    /** Ben's app joins the call's signalling socket once Ana's screen listens on hers; what it gives emits as Ben. */
    private fun benInCall(twilio: TwilioActivity, id: String): (String, JSONObject) -> Unit {
        TestApp.waitUntil { twilio.accessToken != null && SocketCalling.instance.socket?.hasListeners("annotation-ended") == true }
        val users = call("ben@example.com", id).getJSONObject("group").getJSONArray("users")
        val ben = (0 until users.length()).map { users.getJSONObject(it).getJSONObject("user") }.first { it.getString("email") == "ben@example.com" }
        val socket = IO.socket(TestApp.backend(records) + "socket.io/call/" + id, IO.Options().apply { forceNew = true }).connect()
        TestApp.waitUntil { socket.connected() }
        return { event, message -> socket.emit(event, JSONObject().put("sender", ben).put("message", message)) }
    }

    @Test
    fun n10_aParticipantsPointerGoesWhenTheirAnnotationEnds() {
        val (twilio, id) = acceptedCall()
        val emitAsBen = benInCall(twilio, id)
        val pointer = twilio.findViewById<CirclePointer>(R.id.circlePointer)
        val at = JSONObject().put("width", 640).put("height", 360).put("x", 320).put("y", 180)
        emitAsBen("pointer-moved", at)
        TestApp.waitUntil { pointer.pointers.size == 1 }
        emitAsBen("annotation-ended", at)
        TestApp.waitUntil { pointer.pointers.isEmpty() }
    }

    @Test
    fun n12_aFileShownByAParticipantOpensInTheCall() {
        val (twilio, id) = acceptedCall()
        val file = JSONObject().put("_id", "0123456789abcdef01234567").put("name", "plan.png").put("fileType", "IMAGE")
        benInCall(twilio, id)("manipulate-file", JSONObject().put("file", file).put("event", "LOAD").put("data", ""))
        TestApp.waitUntil { twilio.findViewById<View>(R.id.fragment_file).visibility == View.VISIBLE }
        assertEquals(R.drawable.ic_image, shadowOf(twilio.findViewById<ImageView>(R.id.maximizeFile).drawable).createdFromResId)
    }

    @Test
    fun r1_afterHangingUpTheCallIsRatedAndItsProblemsSent() {
        val (twilio, id) = acceptedCall()
        TestApp.waitUntil { call("ben@example.com", id).getString("status") == "ACTIVE" }
        twilio.findViewById<View>(R.id.hangUpBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var intent: Intent? = null
        TestApp.waitUntil { generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == FinishCallActivity::class.java.name }?.also { intent = it } != null }
        val finish = Robolectric.buildActivity(FinishCallActivity::class.java, intent).setup().get()
        val shown = { finish.supportFragmentManager.findFragmentById(R.id.feedbackContainer)?.takeIf { it.view != null } }
        TestApp.waitUntil { shown() is RateFragment }
        finish.findViewById<RatingBar>(R.id.ratingBar).rating = 2f
        TestApp.waitUntil { shown() is ReviewFragment }
        finish.findViewById<View>(R.id.txtChangeRate).performClick()
        TestApp.waitUntil { shown() is RateFragment }
        finish.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        TestApp.waitUntil { shown() is ReviewFragment }
        val options = finish.findViewById<RecyclerView>(R.id.recyclerRate)
        val tick = { text: String -> TestApp.waitUntil { TestApp.texts(options).contains(text) }
            (0 until options.childCount).map { options.getChildAt(it) }.first { TestApp.texts(it).contains(text) }.performClick() }
        tick("NOISE")
        finish.findViewById<View>(R.id.optionVideo).performClick()
        tick("CANT_SEE")
        finish.findViewById<View>(R.id.optionOther).performClick()
        finish.findViewById<EditText>(R.id.edtOtherProblems).setText("echo")
        finish.findViewById<View>(R.id.btnSend).performClick()
        TestApp.waitUntil { shown() is FeedbackSavedFragment }
        val feedback = call("ben@example.com", id).getJSONArray("feedback").getJSONObject(0)
        assertEquals(4, feedback.getInt("rating"))
        assertEquals("[\"NOISE\"] [\"CANT_SEE\"] echo", "${feedback.getJSONArray("audioProblems")} ${feedback.getJSONArray("videoProblems")} ${feedback.getString("otherProblems")}")
    }
}
