package com.gallerio.android

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.gallerio.android.activities.FinishCallActivity
import com.gallerio.android.activities.HomeActivity
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.dialogs.DialogReceiveCall
import com.gallerio.android.services.socket.SocketCalls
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

    private fun acceptedCall() = TestApp.acceptedCall(records)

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
}
