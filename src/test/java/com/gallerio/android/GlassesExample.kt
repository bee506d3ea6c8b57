/*
 * Drives the glasses' display, accelerometer, audio and camera through the Moverio SDK in one
 * Robolectric run and prints what each one reports instead of asserting it. Permissions are
 * granted and Glasses.attach is called before any manager is created. Each manager is opened, used
 * and closed before the next one starts. The camera part needs a set-up activity, because
 * CameraManager and the settings dialog's fragment manager take one. It ends by recording while
 * TestApp.waitUntil moves the clock on by two seconds.
 */
package com.gallerio.android

import android.Manifest
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.epson.moverio.hardware.camera.CameraManager
import com.epson.moverio.hardware.camera.CameraProperty
import com.epson.moverio.hardware.camera.CaptureDataCallback
import com.epson.moverio.hardware.display.DisplayManager
import com.epson.moverio.hardware.sensor.SensorData
import com.epson.moverio.hardware.sensor.SensorDataListener
import com.epson.moverio.hardware.sensor.SensorManager
import com.gallerio.android.dialogs.DialogMoverioConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Glasses
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import com.epson.moverio.hardware.audio.AudioManager as MoverioAudioManager

/**
 * The glasses' SDK beyond the camera, as a caller uses it, with the glasses' stand-in (stubs/glasses) plugged in, as
 * README says: `mvn -q test -Dtest=GlassesExample`. Left out of the plain test run. Prints what the stand-in reports,
 * and the size of a 2-s recording of the glasses' camera.
 */
@RunWith(RobolectricTestRunner::class)
class GlassesExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Granted on the Robolectric application, because the camera steps use the camera and the
        // recording also takes the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Glasses.attach(app)

        val display = DisplayManager(app)
        display.open()
        // The mode is switched to manual before the brightness value is written, and the println
        // below reads all three settings back from the manager.
        display.setBrightnessMode(DisplayManager.BRIGHTNESS_MODE_MANUAL)
        display.setBrightness(15)
        display.setDisplayMode(DisplayManager.DISPLAY_MODE_3D)
        println("Display: brightness ${display.brightness}, brightness mode ${display.brightnessMode} (0 manual, 1 automatic), " +
            "display mode ${display.displayMode} (0 2D, 1 3D)")
        display.close()

        val sensors = SensorManager(app)
        // A blocking queue lets the test thread wait for samples that the listener may add from
        // another thread.
        val samples = LinkedBlockingQueue<SensorData>()
        val listener = SensorDataListener { samples.add(it) }
        sensors.open(SensorManager.TYPE_ACCELEROMETER, listener)
        repeat(3) {
            // poll gives up after 5 s and returns null, so the !! stops the run with a
            // NullPointerException instead of letting it hang when no sample arrives.
            val sample = samples.poll(5, TimeUnit.SECONDS)!!
            println("Accelerometer: ${sample.values.joinToString()} m/s², accuracy ${sample.accuracy}")
        }
        // close is given the same listener instance that open registered.
        sensors.close(listener)

        val audio = MoverioAudioManager(app)
        audio.open()
        audio.setVolume(12)
        println("Volume: ${audio.volume} (${audio.volumeMin} to ${audio.volumeMax})")
        audio.close()

        // setup() takes the activity through create, start and resume, so the camera manager and
        // the dialog's fragment manager get a live activity.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val cameras = CameraManager(activity)
        // No state callback, and every captured frame is ignored, because this part only reads and
        // changes settings.
        val camera = cameras.open(null, CaptureDataCallback { _, _ -> }, null)
        // The dialog hands its chosen values to this callback. Size and fps are written into the
        // property, and the property is then assigned back to the camera, which is how the change
        // reaches the camera.
        val dialog = DialogMoverioConfig().setCameraProperty(camera.property).setCallback(object : DialogMoverioConfig.Callback {
            override fun setProperty(property: CameraProperty, width: Int, height: Int, fps: Int) {
                property.setCaptureSize(width, height)
                property.captureFps = fps
                camera.property = property
            }
        })
        dialog.show(activity.supportFragmentManager, null)
        // Idling the main looper commits the dialog's fragment transaction, so its view exists
        // before findViewById runs.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.requireDialog().findViewById<View>(R.id.radioButton_50Hz).performClick()
        // Read back after the 50 Hz click, so the printed power-line frequency shows the dialog's
        // effect.
        val reported = camera.property
        println("Camera: ${reported.captureSize.joinToString("x")} at ${reported.captureFps} fps, exposure ${reported.exposureMode} " +
            "(step ${reported.exposureStep}), brightness ${reported.brightness}, sharpness ${reported.sharpness}, " +
            "white balance ${reported.whiteBalanceMode} (${reported.whiteBalanceTemperature} K), " +
            "power-line frequency ${reported.powerLineFrequencyControlMode}, format ${reported.captureDataFormat}")

        // Capture is started before startRecord, because recording follows capture, as the state
        // order checked in GlassesTest shows.
        camera.startCapture()
        val clip = File(activity.filesDir, "clip.mp4")
        camera.startRecord(clip)
        // the SDK paces the frames it records by the device's clock, which waitUntil moves on
        val end = System.currentTimeMillis() + 2000
        TestApp.waitUntil { System.currentTimeMillis() > end }
        camera.stopRecord()
        println("Recording: 2 s of the camera and the microphone to ${clip.name}, ${clip.length()} bytes")
        // The camera is closed through the same manager that opened it.
        cameras.close(camera)
    }
}
