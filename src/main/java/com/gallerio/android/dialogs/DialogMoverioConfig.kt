/*
 * A settings dialog for a camera property object: it shows the current values as text and lets the
 * user change exposure, brightness, sharpness, white balance, power-line frequency and capture
 * size and rate. The caller sets the property and callback through the chained setters before the
 * dialog is created. onCreateDialog inflates the layout, builds a non-cancelable AlertDialog and
 * then wires every control in initViews. Each control's listener changes the shared property, or
 * the width, height and fps fields, and then calls verifyProperty. verifyProperty redraws the
 * summary text and passes the property and the chosen capture mode to the callback.
 */
package com.gallerio.android.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.epson.moverio.hardware.camera.CameraProperty
import com.gallerio.android.R

@SuppressLint("ValidFragment")
class DialogMoverioConfig: DialogFragment() {

    /**
     * Receives the edited property after each change, together with the capture width, height and
     * rate last chosen in the dialog.
     */
    interface Callback {
        fun setProperty(property: CameraProperty, width:Int, height:Int, fps:Int)
    }

    private lateinit var builder: AlertDialog.Builder
    private lateinit var dialog: AlertDialog

    /**
     * Root of the inflated layout; every control lookup goes through it, so it must be set before
     * initViews runs.
     */
    private lateinit var v: View

    /**
     * Changed in place by the listeners; initViews dereferences it with !!, so it has to be set
     * before the dialog is created.
     */
    private var property: CameraProperty? = null
    private var callback: Callback? = null

    /**
     * Capture mode passed to the callback. It starts at 1280x720 at 30 fps, so the first callback
     * carries these values even if the resolution group is never touched.
     */
    private var width:Int = 1280
    private var height:Int = 720
    private var fps:Int = 30

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Requires the fragment to be attached to an activity when the dialog is built.
        builder = AlertDialog.Builder(activity!!)
        v = activity!!.layoutInflater.inflate(R.layout.dialog_moverio_config,
                null)

        // Not cancelable, so back presses and touches outside do not dismiss the dialog.
        builder.setView(v).setCancelable(false)
        dialog = builder.create()

        initViews()

        return dialog
    }

    /**
     * Returns this so calls chain, e.g.
     * DialogMoverioConfig().setCameraProperty(p).setCallback(cb).
     */
    fun setCameraProperty(cameraProperty: CameraProperty): DialogMoverioConfig {
        property = cameraProperty
        return this
    }

    fun setCallback(callback: Callback): DialogMoverioConfig {
        this.callback = callback
        return this
    }

    /**
     * Rebuilds the summary text from the property. With a null property it shows "null" and skips
     * the callback. Otherwise the callback is also dereferenced with !!, so it must be set as
     * well.
     */
    private fun verifyProperty() {
        property?.let {
            var debugString: String = ""
            debugString += "Size         : " +
                    it.captureSize[0] + "x" + it.captureSize[1] + " / " + it.captureFps + " [fps]\n"

            // In auto mode the line shows the mode and the step, e.g. "auto(2)"; in any other mode
            // it shows only the step.
            debugString += "Exposure     : " +
                    (if (it.exposureMode == "auto") it.exposureMode + "(" + it.exposureStep + ")" else it.exposureStep) + "\n"

            debugString += "Brightness   : " +
                    it.brightness + "\n"

            debugString += "Sharpness    : " +
                    it.sharpness + "\n"

            debugString += "Whitebalance : " +
                    (if (it.whiteBalanceMode == "auto") it.whiteBalanceMode + "(" + it.whiteBalanceTemperature + ")" else it.whiteBalanceTemperature) + "\n"

            debugString += "PowerLineFrequency : " +
                    it.powerLineFrequencyControlMode + "\n"

            debugString += "CaptureDataFormat ： " +
                    it.captureDataFormat + "\n"

            v.findViewById<TextView>(R.id.mTextView_propertyInfo).text = debugString

            // Fires on every refresh, including the first one made from initViews before any user
            // input.
            callback!!.setProperty(it,width,height,fps)
        } ?: run {
            v.findViewById<TextView>(R.id.mTextView_propertyInfo).text = "null"
        }
    }

    private fun initViews() {
        // Fills the text and notifies the callback once, before any listener is attached.
        verifyProperty()

        // Auto exposure disables the exposure seek bar, and manual exposure enables it again.
        v.findViewById<Switch>(R.id.switch_autoExposure).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                property!!.exposureMode = "auto"
                v.findViewById<SeekBar>(R.id.seekBar_exposure).isEnabled = false
            } else {
                property!!.exposureMode = "manual"
                v.findViewById<SeekBar>(R.id.seekBar_exposure).isEnabled = true
            }
            verifyProperty()
        }

        // Range is set before progress because SeekBar clamps progress to min..max, so setting
        // progress first could cut the stored value to the default range.
        v.findViewById<SeekBar>(R.id.seekBar_exposure).min = property!!.exposureStepMin
        v.findViewById<SeekBar>(R.id.seekBar_exposure).max = property!!.exposureStepMax
        v.findViewById<SeekBar>(R.id.seekBar_exposure).progress = property!!.exposureStep
        // The listener is attached after progress is set, so the initial value does not write
        // back. fromUser is not checked, so programmatic changes also update the property.
        v.findViewById<SeekBar>(R.id.seekBar_exposure).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                property!!.exposureStep = progress
                verifyProperty()
            }
        })


        v.findViewById<SeekBar>(R.id.seekBar_brightness).min = property!!.brightnessMin
        v.findViewById<SeekBar>(R.id.seekBar_brightness).max = property!!.brightnessMax
        v.findViewById<SeekBar>(R.id.seekBar_brightness).progress = property!!.brightness
        v.findViewById<SeekBar>(R.id.seekBar_brightness).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                property!!.brightness = progress
                verifyProperty()
            }
        })

        v.findViewById<SeekBar>(R.id.seekBar_sharpness).min = property!!.sharpnessMin
        v.findViewById<SeekBar>(R.id.seekBar_sharpness).max = property!!.sharpnessMax
        v.findViewById<SeekBar>(R.id.seekBar_sharpness).progress = property!!.sharpness
        v.findViewById<SeekBar>(R.id.seekBar_sharpness).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                property!!.sharpness = progress
                verifyProperty()
            }
        })

        // Maps each radio button to a white-balance mode string. An unknown id is only logged and
        // leaves the mode unchanged, but the text is still refreshed.
        v.findViewById<RadioGroup>(R.id.radioGroup_wb).setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.radioButton_auto -> property!!.whiteBalanceMode = "auto"
                R.id.radioButton_cloudyDaylight -> property!!.whiteBalanceMode = "cloudy-daylight"
                R.id.radioButton_daylight -> property!!.whiteBalanceMode = "daylight"
                R.id.radioButton_fluorescent -> property!!.whiteBalanceMode = "fluorescent"
                R.id.radioButton_incandescent -> property!!.whiteBalanceMode = "incandescent"
                R.id.radioButton_twilight -> property!!.whiteBalanceMode = "twilight"
                else -> {
                    Log.w("wb", "id=$id")
                }
            }
            verifyProperty()
        }
        // Starts with no button selected. If the layout had one checked, the listener fires with
        // -1 and takes the logging branch.
        v.findViewById<RadioGroup>(R.id.radioGroup_wb).clearCheck()

        // Same scheme for power-line frequency: 50Hz or 60Hz, and any other id is only logged.
        v.findViewById<RadioGroup>(R.id.radioGroup_powerLineFrequency).setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.radioButton_50Hz -> property!!.powerLineFrequencyControlMode = "50Hz"
                R.id.radioButton_60Hz -> property!!.powerLineFrequencyControlMode = "60Hz"
                else -> {
                    Log.w("frecuency", "id=$id")
                }
            }
            verifyProperty()
        }
        v.findViewById<RadioGroup>(R.id.radioGroup_powerLineFrequency).clearCheck()

        // Each button fixes width, height and fps together, e.g. radioButton_1920_1080_30 sets
        // 1920, 1080 and 30.
        v.findViewById<RadioGroup>(R.id.radioGroup_resolution).setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.radioButton_1280_720_15 -> {
                    width = 1280
                    height = 720
                    fps = 15
                }
                R.id.radioButton_1280_720_30 -> {
                    width = 1280
                    height = 720
                    fps = 30
                }
                R.id.radioButton_1280_720_60 -> {
                    width = 1280
                    height = 720
                    fps = 60
                }
                R.id.radioButton_1920_1080_15 -> {
                    width = 1920
                    height = 1080
                    fps = 15
                }
                R.id.radioButton_1920_1080_30 -> {
                    width = 1920
                    height = 1080
                    fps = 30
                }
                R.id.radioButton_2592_1944_15 -> {
                    width = 2592
                    height = 1944
                    fps = 15
                }
                R.id.radioButton_640_480_15 -> {
                    width = 640
                    height = 480
                    fps = 15
                }
                R.id.radioButton_640_480_30 -> {
                    width = 640
                    height = 480
                    fps = 30
                }
                R.id.radioButton_640_480_60 -> {
                    width = 640
                    height = 480
                    fps = 60
                }
                else -> {
                    width = 1280
                    height = 720
                    fps = 30
                }
            }
            // If setCaptureSize or captureFps throws, the trace is printed and the dialog
            // continues. The fields already hold the new mode, so the callback still receives it.
            try {
                property!!.setCaptureSize(width, height)
                property!!.captureFps = fps
            } catch (e: Exception) {
                e.printStackTrace()
            }
            verifyProperty()
        }
        // If a resolution button was checked in the layout, clearing it runs the fallback branch
        // and applies 1280x720 at 30 fps to the property.
        v.findViewById<RadioGroup>(R.id.radioGroup_resolution).clearCheck()
    }
}
