/*
 * Drives the in-call screen under Robolectric against the test backend loaded from the calls
 * records, and checks both what the screen shows and what the backend and the call's signalling
 * socket record. Each test starts from acceptedCall, and most then wait in hosting until the host
 * controls appear. Extra Socket.IO clients on the call namespace either record the events the
 * screen emits or emit events as the other participant. Backend state is read back through the
 * call history of the second participant's account, and hangUp leads into the summary screen for
 * the recording and rating flows.
 */
package com.gallerio.android

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.SearchView
import android.widget.SeekBar
import android.widget.TextView
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.custom.view.CirclePointer
import com.gallerio.android.activities.FinishCallActivity
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.dialogs.DialogAddMembersVideoCall
import com.gallerio.android.dialogs.DialogSelectUserHost
import com.gallerio.android.fragments.call.FeedbackSavedFragment
import com.gallerio.android.fragments.call.RateFragment
import com.gallerio.android.fragments.call.ReviewFragment
import com.gallerio.android.services.socket.SocketCalling
import com.github.gcacace.signaturepad.views.SignaturePad
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import com.squareup.picasso.PicassoProvider
import java.util.concurrent.CopyOnWriteArrayList

/** Jobs N1–N16: the in-call screen (TwilioActivity) with the Twilio stand-in, against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class InCallTest {
    /**
     * A getter is evaluated on every access, so this always returns the application Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One fixture name shared by setUp, api and acceptedCall, so all of them read and write the
     * same backend records.
     */
    private val records = "calls-users.json"

    @Before
    fun setUp() {
        // Resets the shared call socket first, so a test does not start on socket state left by
        // the previous test.
        TestApp.resetCallSocket()
        TestApp.useBackend(records)
        // Camera and microphone are granted up front, so the call screen can use them without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Calls the backend as the given account; method and path go straight to TestApp.api together
     * with the shared records.
     */
    private fun api(email: String, method: String, path: String) = TestApp.api(records, method, path, email = email)

    /**
     * The history is grouped into days, each with a calls array. This flattens every day into one
     * list and returns the call whose _id matches; first throws NoSuchElementException when none
     * does.
     */
    private fun call(email: String, id: String) = api(email, "GET", "Call/callsHistory").getJSONArray("object").let { days ->
        (0 until days.length()).flatMap { d -> days.getJSONObject(d).getJSONArray("calls").let { c -> (0 until c.length()).map { c.getJSONObject(it) } } }
    }.first { it.getString("_id") == id }

    /**
     * Returns the call screen and the call's id as a pair, which tests destructure.
     */
    private fun acceptedCall() = TestApp.acceptedCall(records)

    /** Hangs up, confirms, and opens the call's summary that the app starts. */
    private fun hangUp(twilio: TwilioActivity): FinishCallActivity {
        // The hang-up button only asks; clicking the positive button of the latest AlertDialog
        // confirms it.
        twilio.findViewById<View>(R.id.hangUpBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Filled by the polling below with the summary's intent, so the summary can be built from
        // the extras the call screen put in it.
        var intent: Intent? = null
        // generateSequence stops at the first null, so each poll drains every started intent
        // queued so far and drops any that do not start FinishCallActivity.
        TestApp.waitUntil { generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == FinishCallActivity::class.java.name }?.also { intent = it } != null }
        // setup runs create, start and resume on the summary built from the captured intent.
        return Robolectric.buildActivity(FinishCallActivity::class.java, intent).setup().get()
    }

    @Test
    fun n1_joiningConnectsTheRoomAndMarksTheCallActive() {
        // The backend must report ACTIVE before participants are read; the signed-in user must
        // then be listed first.
        val (twilio, id) = acceptedCall()
        TestApp.waitUntil { call("ben@example.com", id).getString("status") == "ACTIVE" }
        // Joining must add the signed-in user as the call's first participant, and the call screen
        // must still be running.
        assertEquals(MyApplication.user._id, call("ben@example.com", id).getJSONArray("participants").getString(0))
        assertTrue(!twilio.isFinishing)
    }

    @Test
    fun n3_muteTogglesTheMicrophoneIcon() {
        // Waits for ACTIVE so the room is connected before the microphone is toggled.
        val (twilio, id) = acceptedCall()
        TestApp.waitUntil { call("ben@example.com", id).getString("status") == "ACTIVE" }
        val mute = twilio.findViewById<ImageView>(R.id.muteBtn)
        mute.performClick()
        // createdFromResId tells which drawable resource the icon was set from, since the Drawable
        // objects themselves cannot be compared; each click flips it.
        assertEquals(R.drawable.ic_microphone_off, shadowOf(mute.drawable).createdFromResId)
        mute.performClick()
        assertEquals(R.drawable.ic_microphone, shadowOf(mute.drawable).createdFromResId)
    }

    @Test
    fun n14_k3_hangingUpFinishesTheCallThenTheSummarySavesTheRecording() {
        val (twilio, id) = acceptedCall()
        // Hanging up before the call is ACTIVE would not test the active-to-finished change.
        TestApp.waitUntil { call("ben@example.com", id).getString("status") == "ACTIVE" }
        val finish = hangUp(twilio)
        // The backend already shows FINISHED by the time hangUp returns with the summary.
        assertEquals("FINISHED", call("ben@example.com", id).getString("status"))
        // Waits until the duration is formatted as hours, minutes and seconds, e.g. 0:00:05,
        // before saving.
        TestApp.waitUntil { finish.findViewById<TextView>(R.id.txtTimeCall).text.matches(Regex("\\d+:\\d\\d:\\d\\d")) }
        finish.findViewById<View>(R.id.saveCall).performClick()
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == "Call Saved" }
        // Saving must set record on the first userRecords entry of the call.
        assertTrue(call("ben@example.com", id).getJSONArray("userRecords").getJSONObject(0).getBoolean("record"))
    }

    /**
     * Every socket benSocket opens, kept so that leave can disconnect them all after each test.
     */
    private val peers = ArrayList<Socket>()

    @After
    fun leave() {
        // Disconnects the extra clients and then the app's own call socket, so no connection
        // carries over to the next test.
        peers.forEach { it.disconnect() }
        SocketCalling.instance.socket?.disconnect()
    }

    /** The accepted call once Ana, its first joiner, holds the host role and the layout has followed. */
    private fun hosting(): Pair<TwilioActivity, String> {
        val (twilio, id) = acceptedCall()
        // The change-host button only shows while the local user holds the host role, so its
        // visibility marks that roles and layout have settled.
        TestApp.waitUntil { twilio.findViewById<View>(R.id.imgChangeMaster).visibility == View.VISIBLE }
        return twilio to id
    }

    /** Ben's device on the call's signalling namespace, connected once [listen] has added its listeners. */
    private fun benSocket(id: String, listen: (Socket) -> Unit = {}): Socket {
        // forceNew gives this client its own connection instead of sharing one with other sockets
        // to the same backend, so it behaves like a separate device.
        val socket = IO.socket(TestApp.backend(records) + "socket.io/call/" + id, IO.Options().apply { forceNew = true })
        // Listeners are added before connect, so no event sent right after connecting is missed.
        listen(socket)
        peers += socket.connect()
        // Blocks until the handshake is done, so callers can emit or expect events at once.
        TestApp.waitUntil { socket.connected() }
        return socket
    }

    /** Ben's device on the call's signalling namespace: the [events] it hears there, in order. */
    private fun ben(id: String, vararg events: String): List<Pair<String, JSONObject>> {
        // A thread-safe list, because Socket.IO callbacks add to it on their own threads while the
        // test thread reads it.
        val heard = CopyOnWriteArrayList<Pair<String, JSONObject>>()
        // Each payload is the callback's first argument cast to JSONObject, recorded with its
        // event name in arrival order.
        benSocket(id) { socket -> events.forEach { e -> socket.on(e) { heard += e to it[0] as JSONObject } } }
        return heard
    }

    private inline fun <reified T : DialogFragment> TwilioActivity.dialog(): T {
        // Waits for any fragment of type T, then returns the most recently added one in case an
        // earlier instance is still attached.
        TestApp.waitUntil { supportFragmentManager.fragments.any { it is T } }
        return supportFragmentManager.fragments.last { it is T } as T
    }

    private fun RecyclerView.row(text: String): View {
        // Only children that are laid out are searched, so the row must be on screen; this waits
        // until one shows the text and then returns the first such row.
        TestApp.waitUntil { (0 until childCount).any { text in TestApp.texts(getChildAt(it)) } }
        return (0 until childCount).map { getChildAt(it) }.first { text in TestApp.texts(it) }
    }

    @Test
    fun n2_theHostFillsTheScreenUnderItsName() {
        val (twilio, _) = hosting()
        // The host's name is shown above the full-screen video.
        assertEquals("Ana", twilio.findViewById<TextView>(R.id.txtNameUserMaster).text.toString())
        // The local video's container must take a width of 1280 pixels, checked through the
        // parent's layoutParams.
        assertEquals(1280, (twilio.findViewById<View>(R.id.local_participant_video_texture_view).parent as View).layoutParams.width)
    }

    @Test
    fun n4_cameraOffShowsMyInitialToEveryoneAndOnBringsMyVideoBack() {
        val (twilio, id) = hosting()
        // Listening starts before either toggle, so both the pause and the play are heard.
        val heard = ben(id, "video-pause", "video-play")
        val video = twilio.findViewById<View>(R.id.local_participant_video_texture_view)
        Robolectric.setupContentProvider(PicassoProvider::class.java)  // merged from Picasso's manifest on a device
        twilio.findViewById<View>(R.id.turnOffCamera).performClick()
        // With the camera off, the video view is gone and its container shows the user's initial,
        // here A.
        TestApp.waitUntil { video.visibility == View.GONE && "A" in TestApp.texts(video.parent as View) }
        twilio.findViewById<View>(R.id.turnOffCamera).performClick()
        // Turning the camera back on must restore the video and send the second event.
        TestApp.waitUntil { video.visibility == View.VISIBLE && heard.size == 2 }
        assertEquals(listOf("video-pause", "video-play"), heard.map { it.first })
        // The pause carries no addressee field while the play does.
        assertTrue(!heard[0].second.has("addressee") && heard[1].second.has("addressee"))
    }

    @Test
    fun n5_switchCameraTurnsToTheOtherCamera() {
        val (twilio, _) = hosting()
        // getCameraSource is compared before and after one click; any change counts as a switch.
        val before = twilio.getCameraSource()
        twilio.findViewById<View>(R.id.changeCameraBtn).performClick()
        assertNotEquals(before, twilio.getCameraSource())
    }

    @Test
    fun n7_theHostsZoomBarZoomsForEveryone() {
        val (twilio, id) = hosting()
        // The zoom bar must already be visible to the host before it is moved.
        val heard = ben(id, "zoom")
        assertEquals(View.VISIBLE, twilio.findViewById<View>(R.id.lnrZoom).visibility)
        // Setting progress to 1 must show 2x locally and send a zoom event whose message is "2".
        twilio.findViewById<SeekBar>(R.id.seekBar).progress = 1
        TestApp.waitUntil { twilio.findViewById<TextView>(R.id.txtZoom).text.toString() == "2x" && heard.isNotEmpty() }
        assertEquals("2", heard[0].second.getString("message"))
    }

    @Test
    fun n8_handingTheHostRoleToBen() {
        val (twilio, id) = hosting()
        val heard = ben(id, "role")
        // Opens the host picker; the row is found by the display name the picker lists.
        twilio.findViewById<View>(R.id.imgChangeMaster).performClick()
        twilio.dialog<DialogSelectUserHost>().dialog!!.findViewById<RecyclerView>(R.id.recycler_select_user_host)
            .row("Ben Callee").findViewById<View>(R.id.btn_give_it).performClick()
        // After handing over, the name shown is the new host's, and the change button hides
        // because the local user no longer hosts.
        TestApp.waitUntil { twilio.findViewById<TextView>(R.id.txtNameUserMaster).text.toString() == "Ben" }
        assertEquals(View.GONE, twilio.findViewById<View>(R.id.imgChangeMaster).visibility)
        // Exactly one role event is expected, carrying the new host's email.
        assertEquals("ben@example.com", heard.single().second.getJSONObject("message").getString("email"))
    }

    @Test
    fun n9_freezeTheHostVideoThenDrawUndoAndClear() {
        val (twilio, id) = hosting()
        // Four events are awaited, in the order the steps below trigger them.
        val heard = ben(id, "video-pause", "draw", "reverse-draw", "reverse-all-draw")
        // Freezing the host video sends video-pause and brings up the drawing pad.
        twilio.findViewById<View>(R.id.stopVideoBtn).performClick()
        val pad = twilio.findViewById<SignaturePad>(R.id.signaturePad)
        // The pad must be visible and laid out with a nonzero width before touches are dispatched.
        TestApp.waitUntil { pad.visibility == View.VISIBLE && pad.width > 0 }
        // All events share down time t; each later event is 20 ms after the previous one.
        val t = SystemClock.uptimeMillis()
        // The stroke runs 50 px right and 20 px down per step: (40,40), (90,60), (140,80),
        // (190,100), (240,120).
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
            .forEachIndexed { i, action -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, 40f + 50 * i, 40f + 20 * i, 0)) }
        // Undoes the last stroke and then clears everything, giving reverse-draw and then
        // reverse-all-draw.
        twilio.findViewById<View>(R.id.btnDrawDeleteLast).performClick()
        twilio.findViewById<View>(R.id.btnDrawDelete).performClick()
        TestApp.waitUntil { heard.size == 4 }
        assertEquals(listOf("video-pause", "draw", "reverse-draw", "reverse-all-draw"), heard.map { it.first })
        // The draw event's message carries the stroke as markup containing a path element.
        assertTrue(heard[1].second.getJSONObject("message").getString("draw").contains("<path"))
    }

    @Test
    fun n11_aScreenshotOfTheHostCameraIsSharedWithTheGroup() {
        val (twilio, id) = hosting()
        val heard = ben(id, "open-sidenav-screenshot", "manipulate-file")
        // The screenshot button sits in the more-options panel, so that panel is opened first.
        twilio.findViewById<View>(R.id.moreOptions).performClick()
        twilio.findViewById<View>(R.id.btnScreenShot).performClick()
        // The flash panel appearing marks that the shot has been taken.
        TestApp.waitUntil { twilio.findViewById<View>(R.id.pnlFlash).visibility == View.VISIBLE }
        twilio.findViewById<View>(R.id.imgScreenShotOpen).performClick()
        TestApp.waitUntil { heard.size == 2 }
        val shot = heard[0].second.getJSONObject("file").getString("_id")
        // The file announced in the side-nav event must be the same file sent by manipulate-file.
        assertEquals(shot, heard[1].second.getJSONObject("message").getJSONObject("file").getString("_id"))
        val group = call("ben@example.com", id).getJSONObject("group").getString("_id")
        // The group's files, listed by the backend, must include the screenshot's id, so it was
        // shared with the whole group.
        val shared = TestApp.api(records, "POST", "file/byGroups", """{"groups":[{"_id":"$group"}]}""", "ben@example.com").getJSONArray("object")
        assertTrue((0 until shared.length()).any { shared.getJSONObject(it).getString("_id") == shot })
    }

    @Test
    fun n13_chatInTheCall() {
        val (twilio, _) = hosting()
        // Opens the in-call chat panel before a message is typed.
        twilio.findViewById<View>(R.id.img_comment).performClick()
        TestApp.chatJoined()
        val panel = twilio.findViewById<View>(R.id.lnrFragmentMessages)
        panel.findViewById<EditText>(R.id.edt_msg).setText("See the valve?")
        panel.findViewById<View>(R.id.lnr_msg).performClick()
        // The sent text must appear in the panel's conversation list.
        TestApp.waitUntil { "See the valve?" in TestApp.texts(panel.findViewById(R.id.recyclerview_conversation)) }
    }

    @Test
    fun n15_addCleoToTheRunningCall() {
        val (twilio, id) = hosting()
        twilio.findViewById<View>(R.id.moreOptions).performClick()
        twilio.findViewById<View>(R.id.imgAddUser).performClick()
        val sheet = twilio.dialog<DialogAddMembersVideoCall>().requireView()
        // The query filters the member list so that the added user's row can be found.
        sheet.findViewById<SearchView>(R.id.searchView).setQuery("Cleo", false)
        sheet.findViewById<RecyclerView>(R.id.recyclerviewAddMembers).row("Cleo Unpaid").findViewById<View>(R.id.btnAddContact).performClick()
        sheet.findViewById<View>(R.id.btnAddUsers).performClick()
        // Confirming dismisses the sheet; afterwards the group holds 3 users, the two in the call
        // plus the one added.
        TestApp.waitUntil { twilio.supportFragmentManager.fragments.none { it is DialogAddMembersVideoCall } }
        assertEquals(3, call("ben@example.com", id).getJSONObject("group").getJSONArray("users").length())
    }

    /** Ben's app joins the call's signalling socket once Ana's screen listens on hers; what it gives emits as Ben. */
    private fun benInCall(twilio: TwilioActivity, id: String): (String, JSONObject) -> Unit {
        // Waits for the access token and for the call socket to register annotation-ended, so the
        // events emitted afterwards are handled by the screen.
        TestApp.waitUntil { twilio.accessToken != null && SocketCalling.instance.socket?.hasListeners("annotation-ended") == true }
        val users = call("ben@example.com", id).getJSONObject("group").getJSONArray("users")
        // Takes the other participant's user object from the group, so the sender in each payload
        // matches what the backend stores.
        val ben = (0 until users.length()).map { users.getJSONObject(it).getJSONObject("user") }.first { it.getString("email") == "ben@example.com" }
        val socket = benSocket(id)
        // Every event wraps its payload as message next to that sender.
        return { event, message -> socket.emit(event, JSONObject().put("sender", ben).put("message", message)) }
    }

    @Test
    fun n10_aParticipantsPointerGoesWhenTheirAnnotationEnds() {
        // Runs on the accepted call without waiting for hosting, because benInCall does its own
        // waiting.
        val (twilio, id) = acceptedCall()
        val emitAsBen = benInCall(twilio, id)
        val pointer = twilio.findViewById<CirclePointer>(R.id.circlePointer)
        // Marks the centre, 320 and 180, of a 640 by 360 frame.
        val at = JSONObject().put("width", 640).put("height", 360).put("x", 320).put("y", 180)
        emitAsBen("pointer-moved", at)
        // One pointer must appear for the sender; annotation-ended must remove it.
        TestApp.waitUntil { pointer.pointers.size == 1 }
        emitAsBen("annotation-ended", at)
        TestApp.waitUntil { pointer.pointers.isEmpty() }
    }

    @Test
    fun n12_aFileShownByAParticipantOpensInTheCall() {
        val (twilio, id) = acceptedCall()
        val file = JSONObject().put("_id", "0123456789abcdef01234567").put("name", "plan.png").put("fileType", "IMAGE")
        // A LOAD event for an IMAGE file must open the file panel with the image icon on its
        // maximise button.
        benInCall(twilio, id)("manipulate-file", JSONObject().put("file", file).put("event", "LOAD").put("data", ""))
        TestApp.waitUntil { twilio.findViewById<View>(R.id.fragment_file).visibility == View.VISIBLE }
        assertEquals(R.drawable.ic_image, shadowOf(twilio.findViewById<ImageView>(R.id.maximizeFile).drawable).createdFromResId)
    }

    @Test
    fun r1_afterHangingUpTheCallIsRatedAndItsProblemsSent() {
        val (twilio, id) = acceptedCall()
        TestApp.waitUntil { call("ben@example.com", id).getString("status") == "ACTIVE" }
        val finish = hangUp(twilio)
        // Returns the fragment in the feedback container only once its view exists, so each wait
        // yields a fragment ready to take input.
        val shown = { finish.supportFragmentManager.findFragmentById(R.id.feedbackContainer)?.takeIf { it.view != null } }
        TestApp.waitUntil { shown() is RateFragment }
        // Rating 2 moves on to the review step; Change rate goes back, and the test settles on 4.
        finish.findViewById<RatingBar>(R.id.ratingBar).rating = 2f
        TestApp.waitUntil { shown() is ReviewFragment }
        finish.findViewById<View>(R.id.txtChangeRate).performClick()
        TestApp.waitUntil { shown() is RateFragment }
        finish.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        TestApp.waitUntil { shown() is ReviewFragment }
        val options = finish.findViewById<RecyclerView>(R.id.recyclerRate)
        // Waits until the option list shows the text, then clicks the first row containing it.
        val tick = { text: String -> TestApp.waitUntil { TestApp.texts(options).contains(text) }
            (0 until options.childCount).map { options.getChildAt(it) }.first { TestApp.texts(it).contains(text) }.performClick() }
        tick("NOISE")
        // Switches the option list to video problems before CANT_SEE is ticked.
        finish.findViewById<View>(R.id.optionVideo).performClick()
        tick("CANT_SEE")
        finish.findViewById<View>(R.id.optionOther).performClick()
        finish.findViewById<EditText>(R.id.edtOtherProblems).setText("echo")
        // Sending must end on the saved-feedback screen.
        finish.findViewById<View>(R.id.btnSend).performClick()
        TestApp.waitUntil { shown() is FeedbackSavedFragment }
        val feedback = call("ben@example.com", id).getJSONArray("feedback").getJSONObject(0)
        assertEquals(4, feedback.getInt("rating"))
        // Checks the audio list, the video list and the free text as one string.
        assertEquals("[\"NOISE\"] [\"CANT_SEE\"] echo", "${feedback.getJSONArray("audioProblems")} ${feedback.getJSONArray("videoProblems")} ${feedback.getString("otherProblems")}")
    }
}
