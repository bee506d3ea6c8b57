/*
 * Robolectric tests of the glasses' camera inside a call and of the SDK's display, sensor, audio
 * and camera managers. Native graphics mode makes views render real pixels, so a captured frame's
 * centre colour can be compared with Glasses.COLOR. setUp resets the call socket, selects the
 * calls-users.json backend seed, grants permissions, resets Glasses and nulls the SDK's static
 * device fields, so no test inherits a device. Call tests start from callWithGlasses. The SDK
 * tests attach Glasses to the application and drive a single manager directly.
 */
package com.gallerio.android

import android.Manifest
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.custom.twilio.ViewCapturer
import com.epson.moverio.hardware.camera.CameraManager
import com.epson.moverio.hardware.camera.CameraProperty
import com.epson.moverio.hardware.camera.CaptureDataCallback
import com.epson.moverio.hardware.camera.CaptureStateCallback
import com.epson.moverio.hardware.display.DisplayManager
import com.epson.moverio.hardware.sensor.SensorData
import com.epson.moverio.hardware.sensor.SensorDataListener
import com.epson.moverio.hardware.sensor.SensorManager
import com.epson.moverio.library.DeviceManager
import com.epson.moverio.library.usb.UsbDeviceManager
import com.epson.moverio.manager.MoverioManager
import com.gallerio.android.activities.TwilioActivity
import com.gallerio.android.dialogs.DialogMoverioConfig
import com.twilio.video.CameraCapturer
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.Glasses
import standin.PhoneMicrophone
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import com.epson.moverio.hardware.audio.AudioManager as MoverioAudioManager

/**
 * Jobs N6, M1, M3, M5 and J10's USB attach/detach: the smart glasses' camera in a call; M2 and M4: the glasses' SDK
 * beyond the camera (display, sensors, audio, camera settings), as a caller uses it. With their stand-in (stubs/glasses).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SurfaceShadow::class, SurfaceShadow.PixelCopyShadow::class])
class GlassesTest {
    /**
     * A getter, so each test reads the application that Robolectric built for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The seed file name, passed to useBackend, acceptedCall, api and backend so that all of them
     * talk to the same seeded backend.
     */
    private val records = "calls-users.json"

    @Before
    fun setUp() {
        TestApp.resetCallSocket()
        TestApp.useBackend(records)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Glasses.reset()
        // the SDK keeps the glasses' devices in statics, as an app process does; each test starts as a new process
        for (name in listOf("cdcDevice", "hidControl", "cameraDevice")) {
            // These are private static fields. Reflection opens them, and set with a null receiver
            // works only because they are static.
            MoverioManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        DeviceManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // UsbDeviceManager's instance can be assigned directly, so it needs no reflection.
        UsbDeviceManager.instance = null
    }

    /** A call in progress (the room connected, the local video placed), then the glasses are plugged in; the app's 1-s check reconnects 2 s after it sees them. */
    private fun callWithGlasses(): TwilioActivity {
        // acceptedCall gives back a pair, and only its first part, the call screen, is used here.
        val (twilio, _) = TestApp.acceptedCall(records)
        // the screen has placed its own video (3 s after joining) before the glasses come
        TestApp.waitUntil { twilio.localParticipant != null && twilio.videoViewMap.containsKey(twilio.localParticipant!!) }
        Glasses.attach(twilio)
        TestApp.waitUntil { twilio.isConnectedGlasses }
        // Moves the main looper's clock on by the 2 s reconnect delay, so the reconnect that the
        // app scheduled actually runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return twilio
    }

    /** The colour at the centre of what the call's local video captures, if it captures a view. */
    private fun localVideoColour(twilio: TwilioActivity): Int? =
        (twilio.localVideoTrack?.videoCapturer as? ViewCapturer)?.lastFrame?.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun n6_m5_theGlassesCameraBecomesTheCallsVideo() {
        val twilio = callWithGlasses()
        // The centre pixel can match only once the local track's capturer is a ViewCapturer
        // holding a frame, so this wait covers the switch to the glasses as well as the first
        // frame.
        TestApp.waitUntil { localVideoColour(twilio) == Glasses.COLOR }
        val glassesView = twilio.findViewById<View>(R.id.local_participant_video_texture_view_2)
        // The glasses' texture view is local_participant_video_texture_view_2, and its container
        // must be shown.
        assertEquals(View.VISIBLE, (glassesView.parent as View).visibility)
    }

    @Test
    fun n11_m1_theScreenshotSharesAPictureTakenByTheGlasses() {
        val twilio = callWithGlasses()
        TestApp.waitUntil { localVideoColour(twilio) == Glasses.COLOR }
        twilio.findViewById<View>(R.id.btnScreenShot).performClick()
        // A lambda, so each call asks the backend again for the files shared to the call's group.
        val shared = { TestApp.api(records, "POST", "file/byGroups", """{"groups":["${twilio.call!!.group!!._id}"]}""").getJSONArray("object") }
        TestApp.waitUntil { shared().length() > 0 }
        // The first shared file's preview is downloaded as bytes and decoded below.
        val jpeg = URL(TestApp.backend(records) + "api/v2.1.0/file/preview/" + shared().getJSONObject(0).getString("_id")).readBytes()
        val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val pixel = picture.getPixel(picture.width / 2, picture.height / 2)
        // Red, green and blue are taken by shifts 16, 8 and 0, and each must lie within 6 of
        // Glasses.COLOR, because JPEG shifts colours slightly. For example, a channel of 200
        // accepts anything from 194 to 206.
        for (shift in listOf(16, 8, 0)) assertEquals((Glasses.COLOR shr shift and 0xFF).toDouble(), (pixel shr shift and 0xFF).toDouble(), 6.0)
    }

    @Test
    fun j10_unpluggingTheGlassesGoesBackToThePhoneCamera() {
        val twilio = callWithGlasses()
        TestApp.waitUntil { localVideoColour(twilio) == Glasses.COLOR }
        Glasses.detach(twilio)
        // Unplugging is seen once the local track's capturer is the phone's CameraCapturer again.
        TestApp.waitUntil { twilio.localVideoTrack?.videoCapturer is CameraCapturer }
        assertEquals(View.VISIBLE, (twilio.findViewById<View>(R.id.local_participant_video_texture_view).parent as View).visibility)
    }

    @Test
    fun m1_hangingUpClosesTheGlassesCamera() {
        val twilio = callWithGlasses()
        TestApp.waitUntil { localVideoColour(twilio) == Glasses.COLOR }
        // Hanging up asks for confirmation first, and the alert's positive button confirms it.
        twilio.findViewById<View>(R.id.hangUpBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The camera is checked only after the activity is finishing, so closing it on hang-up has
        // had its chance to run.
        TestApp.waitUntil { twilio.isFinishing }
        assertFalse(Glasses.cameraOpen())
    }

    @Test
    fun m4_theDisplaySetsAndReportsItsBrightnessAndMode() {
        Glasses.attach(app)
        val display = DisplayManager(app)
        display.open()
        display.setBrightnessMode(DisplayManager.BRIGHTNESS_MODE_MANUAL)
        display.setBrightness(7)
        display.setDisplayMode(DisplayManager.DISPLAY_MODE_3D)
        // Comparing the values as lists reports all three settings in a single failure message.
        assertEquals(listOf(7, DisplayManager.BRIGHTNESS_MODE_MANUAL, DisplayManager.DISPLAY_MODE_3D),
            listOf(display.brightness, display.brightnessMode, display.displayMode))
        display.close()
    }

    @Test
    fun m4_aSensorStreamsItsSamplesToItsListener() {
        Glasses.attach(app)
        val sensors = SensorManager(app)
        // A CopyOnWriteArrayList, because the listener may add samples on another thread while the
        // test reads the size.
        val samples = CopyOnWriteArrayList<SensorData>()
        val listener = SensorDataListener { samples.add(it) }
        sensors.open(SensorManager.TYPE_ACCELEROMETER, listener)
        TestApp.waitUntil { samples.size >= 3 }
        sensors.close(listener)
        assertTrue(samples.all { it.type == SensorManager.TYPE_ACCELEROMETER })
        // The first sample's second value must be 9.81, within 0.01.
        assertEquals(9.81, samples[0].values[1].toDouble(), 0.01)
    }

    @Test
    fun m4_theGlassesVolumeIsSetAndReadBack() {
        Glasses.attach(app)
        val audio = MoverioAudioManager(app)
        audio.open()
        audio.setVolume(11)
        assertEquals(11, audio.volume)
        audio.close()
    }

    @Test
    fun m4_theGlassesCameraRecordsToAnMp4() {
        Glasses.attach(app)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val states = CopyOnWriteArrayList<String>()
        val cameras = CameraManager(activity)
        // stateLog turns the camera's callbacks into names in states, so the test can wait on them
        // and check their order.
        val camera = cameras.open(stateLog(states), CaptureDataCallback { _, _ -> }, null)
        // the phone's microphone hears a steady tone of 0x5a bytes
        PhoneMicrophone.heard = 0x5a
        camera.startCapture()
        // Recording is tried only after capture has started.
        TestApp.waitUntil { "capture" in states }
        val clip = File(activity.filesDir, "clip.mp4")
        // An .avi path must be refused with -1.
        assertEquals(-1, camera.startRecord(File(activity.filesDir, "clip.avi")))
        // writeText makes the file exist, and an existing target must also be refused with -1.
        assertEquals(-1, camera.startRecord(File(activity.filesDir, "taken.mp4").apply { writeText("") }))
        // A fresh .mp4 path is accepted and returns 0.
        assertEquals(0, camera.startRecord(clip))
        // The two refused calls must not add any state, so the log holds exactly capture and then
        // recording.
        assertEquals(listOf("capture", "recording"), states)
        // the SDK paces the frames it records by the device's clock, which waitUntil moves on
        val end = System.currentTimeMillis() + 2000
        TestApp.waitUntil { System.currentTimeMillis() > end }
        camera.stopRecord()
        TestApp.waitUntil { "recorded" in states }
        // the encoder's H.264 stream: NAL units after start codes, a key frame's slice (type 5) then the others' (type 1)
        val bytes = clip.readBytes()
        // Finds each 00 00 01 start code and keeps the low 5 bits of the byte after it. For
        // example, 0x65 and 0x1f gives 5, and 0x41 and 0x1f gives 1.
        val units = (3 until bytes.size).filter { bytes[it - 3] == 0.toByte() && bytes[it - 2] == 0.toByte() && bytes[it - 1] == 1.toByte() }
            .map { bytes[it].toInt() and 0x1f }
        // The first slice must be a key frame, because units that are neither 5 nor 1 are skipped
        // by first.
        assertEquals(5, units.first { it == 5 || it == 1 })
        // At least two non-key slices show that more than one frame was recorded.
        assertTrue(units.count { it == 1 } >= 2)
        // and the microphone's samples are recorded beside them
        assertTrue(String(bytes, Charsets.ISO_8859_1).contains("Z".repeat(1024)))
        cameras.close(camera)
    }

    /**
     * Only capture and record events are logged, and picture and preview callbacks are ignored.
     */
    private fun stateLog(states: MutableList<String>) = object : CaptureStateCallback {
        override fun onCaptureStarted() { states += "capture" }
        override fun onCaptureStopped() { states += "stopped" }
        override fun onPictureCompleted() {}
        override fun onPreviewStarted() {}
        override fun onPreviewStopped() {}
        override fun onRecordStarted() { states += "recording" }
        override fun onRecordStopped() { states += "recorded" }
    }

    @Test
    fun m4_aGlassesCameraThatFailsMidStreamStopsCapturing() {
        Glasses.attach(app)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val states = CopyOnWriteArrayList<String>()
        // Each captured frame logs "frame", which tells the test that streaming has begun.
        CameraManager(activity).open(stateLog(states), CaptureDataCallback { _, _ -> states += "frame" }, null).startCapture()
        TestApp.waitUntil { "frame" in states }
        // the camera stops streaming with no detach broadcast, as a failing one does
        Glasses.reset()
        // The stop callback must fire even though no detach was broadcast.
        TestApp.waitUntil { "stopped" in states }
        // The control channel itself must also report that it is no longer capturing.
        assertFalse(MoverioManager.getControlChannel().isCapturing)
    }

    @Test
    fun m4_shortAndUnevenSensorReportsCarryNoValues() {
        // a lone header byte, an accelerometer's report too short for a sample per axis, a light sensor's single byte
        // and an unknown sensor's 2 bytes, which no 4-byte sample fills
        for (report in listOf(byteArrayOf(2), byteArrayOf(2, 0, 0, 1, 0), byteArrayOf(10, 0, 0, 5), byteArrayOf(99, 0, 0, 1, 2)))
            // values may be null or empty, and ?: 0 counts a null as zero values.
            assertEquals(0, SensorData(report).values?.size ?: 0)
    }

    @Test
    fun m2_theCameraSettingsDialogSetsTheGlassesCamera() {
        Glasses.attach(app)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val camera = CameraManager(activity).open(null, CaptureDataCallback { _, _ -> }, null)
        // The same callback as in GlassesExample: the dialog's values go into the property, and
        // assigning the property applies them.
        val dialog = DialogMoverioConfig().setCameraProperty(camera.property).setCallback(object : DialogMoverioConfig.Callback {
            override fun setProperty(property: CameraProperty, width: Int, height: Int, fps: Int) {
                property.setCaptureSize(width, height)
                property.captureFps = fps
                camera.property = property
            }
        })
        dialog.show(activity.supportFragmentManager, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog's 60 Hz radio button is clicked, and its effect is checked both in the
        // property and on the UVC device.
        dialog.requireDialog().findViewById<View>(R.id.radioButton_60Hz).performClick()
        assertEquals("60Hz", camera.property.powerLineFrequencyControlMode)
        // UVC's power-line frequency control: 1 is 50 Hz, 2 is 60 Hz
        assertEquals(2L, MoverioManager.getControlChannel().uvcDevice.powerLineFrequency)
        // The capture size read back after the dialog's callback must be 1280x720.
        assertArrayEquals(intArrayOf(1280, 720), camera.property.captureSize)
    }
}
