/*
 * Applies and reads back settings for a USB camera that is reached through the control channel
 * MoverioManager hands out, and it chooses what to do from the connection mode string
 * MoverioManager reports. applyProperty first checks the property with validateProperty, which
 * matches the requested size and rate against getSupportedCaptureInfo. Only after that, and only
 * in Interface mode, does applyProperty write each setting to the device in a fixed order.
 * getProperty reads the same settings back into a CameraProperty and converts exposure times into
 * steps with the shared exposureTimes table, so both directions use one scale. closeDevice
 * releases the device, and all methods share the one control object set up in the constructor.
 */
package com.epson.moverio.hardware.camera;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcListener;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.library.LibraryException;
import com.epson.moverio.library.UvcCameraControls;
import com.epson.moverio.manager.MoverioManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Every setting read or written goes through control; the class itself keeps only the fixed
 * exposure table and the step limits.
 */
final class CameraController {
    final String logTag = getClass().getSimpleName();
    /**
     * Holds the same string as logTag.
     */
    final String tag = logTag;

    /**
     * The step getProperty reports when exposure is not manual; 0 is the middle of -5..5, whose
     * table time is 166.
     */
    private final int defaultExposureStep = 0;

    /**
     * The starting white balance temperature in getProperty; every branch there overwrites it
     * before it is stored.
     */
    private final int unsetValue = -1;

    /**
     * validateProperty rejects manual steps outside these bounds; -5..5 spans 11 steps, one per
     * exposureTimes entry.
     */
    private final int minExposureStep = -5;
    private final int maxExposureStep =  5;

    // Exposure time for each step from minExposureStep to maxExposureStep.
    private final int[] exposureTimes = { 11, 22, 33, 44, 110, 166, 221, 332, 442, 995, 1991 };

    Context context = null;
    MoverioManager cameraHelper = null;
    /**
     * The shared UVC channel used by every method; applyProperty treats a null usbSession on it as
     * closed.
     */
    UvcCamera control = null;

    CameraController(Context context) {
        this.context = context;
        this.cameraHelper = new MoverioManager(this.context);

        // The channel comes from a static accessor on MoverioManager, not from the instance built
        // on the line above.
        this.control = MoverioManager.getControlChannel();

        // Installs a listener whose notifyChanged does nothing, so change notifications from the
        // channel have no effect here.
        control.captureConfig = new UsbCdcListener() {
            @Override
            public final void notifyChanged() {
            }
        };
    }

    // Returns the first step whose exposure time is not below the given time, clamped to the step range.
    private int toExposureStep(int expTime) {
        // Scans the steps upward and stops at the first table time at or above expTime. For
        // example, 100 passes 11, 22, 33 and 44 and stops at 110, giving -1. A time above 1991
        // leaves result at the last step, 5, and a time at or below 11 gives -5.
        int result = minExposureStep;
        for (int step = minExposureStep; step <= maxExposureStep; ++step) {
            result = step;
            if (expTime <= this.exposureTimes[step + 5]) {
                break;
            }
        }
        if (result < minExposureStep) {
            result = minExposureStep;
        } else if (maxExposureStep < result) {
            result = maxExposureStep;
        }
        return result;
    }

    private boolean validateProperty(CameraProperty property) {
        boolean result = true;

        // While capturing, the size and rate cannot change: the request must equal getPreviewSize
        // and the fps in previewSize[2], or validation fails before any other check.
        if (this.control.isCapturing()) {
            if ((!Arrays.equals(this.control.getPreviewSize(), property.getCaptureSize())) || (this.control.previewSize[2] != property.getCaptureFps())) {
                Log.e(this.logTag, "Not be changed capture size or frame rate. Because while capturing.");
                return false;
            }
        }

        int[] captureSize = property.getCaptureSize();
        int captureFps = property.getCaptureFps();

        // Fetched on each call, so it follows the connection mode and the device present at
        // validation time.
        List<int[]> captureInfos = this.getSupportedCaptureInfo();

        boolean exist = false;

        // Each entry is {width, height, fps}. The size and the rate must match the same entry
        // together, not separately. Outside Interface mode there is no list, so nothing matches.
        for (int i = 0; captureInfos != null && i < captureInfos.size(); ++i) {
            if ((captureInfos.get(i)[0] == captureSize[0]) && (captureInfos.get(i)[1] == captureSize[1]) && (captureInfos.get(i)[2] == captureFps)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            Log.e(this.logTag, "Not supported capture info.");
            return false;
        }

        // Mode strings are compared exactly and are case-sensitive. The step range matters only in
        // manual mode, so an auto request with step 9 passes.
        if (!property.getExposureMode().equals("auto") && !property.getExposureMode().equals("manual")) {
            Log.e(this.logTag, "CameraProperty is bad! (Exposure mode:" + property.getExposureMode() + ")");
            return false;
        } else if (property.getExposureMode().equals("manual") && (property.getExposureStep() < this.minExposureStep || this.maxExposureStep < property.getExposureStep())) {
            Log.e(this.logTag, "CameraProperty is bad! (Exposure step:" + property.getExposureStep() + ")");
            return false;
        }

        // Brightness must lie within the min and max carried in the property itself, inclusive;
        // applyProperty checks the device's own limits again when writing.
        if (!(property.getBrightness() >= property.getBrightnessMin()) || !(property.getBrightnessMax() >= property.getBrightness())) {
            Log.e(this.logTag, "CameraProperty is bad! (Brightness:" + property.getBrightness() + ")");
            return false;
        }

        if (!(property.getSharpness() >= property.getSharpnessMin()) || !(property.getSharpnessMax() >= property.getSharpness())) {
            Log.e(this.logTag, "CameraProperty is bad! (Sharpness:" + property.getSharpness() + ")");
            return false;
        }

        // Seven white balance names are accepted. Temperature bounds are enforced only for manual,
        // because applyProperty maps the presets to fixed temperatures.
        if (!property.getWhiteBalanceMode().equals("auto") && !property.getWhiteBalanceMode().equals("cloudy-daylight") && !property.getWhiteBalanceMode().equals("daylight") && !property.getWhiteBalanceMode().equals("fluorescent") && !property.getWhiteBalanceMode().equals("incandescent") && !property.getWhiteBalanceMode().equals("twilight") && !property.getWhiteBalanceMode().equals("manual")) {
            Log.e(this.logTag, "CameraProperty is bad! (White balance mode:" + property.getWhiteBalanceMode() + ")");
            return false;
        } else if (property.getWhiteBalanceMode().equals("manual") && ((property.getWhiteBalanceTemperature() < property.getWhiteBalanceTemperatureMin()) || (property.getWhiteBalanceTemperatureMax() < property.getWhiteBalanceTemperature()))) {
            Log.e(this.logTag, "CameraProperty is bad! (White balance temperature:" + property.getWhiteBalanceTemperature() + ")");
            return false;
        }

        // Only the exact strings 50Hz and 60Hz pass, matching the two cases applyProperty writes.
        if (!property.getPowerLineFrequencyControlMode().equals("50Hz") && !property.getPowerLineFrequencyControlMode().equals("60Hz")) {
            Log.e(this.logTag, "CameraProperty is bad! (Power line frequency mode:" + property.getPowerLineFrequencyControlMode() + ")");
            return false;
        }

        // Reaching this line means every check passed, so result still holds its initial true.
        return result;
    }

    /**
     * Returns -1 for a null property, a closed session, a failed validation, Standalone mode or an
     * unknown mode, and 0 once Interface mode reaches the write stage. A 0 does not mean every
     * value reached the device, because values out of range and device errors are only logged.
     */
    final int applyProperty(CameraProperty property) {
        int result = 0;

        // Read before the null checks; the mode decides below whether anything is written.
        String model = MoverioManager.getConnectionMode();

        if (null == property) {
            Log.e(this.logTag, "Argument error.(" + property + ")");
            return -1;
        } else if (this.control.usbSession == null) {
            Log.e(this.logTag, "Already camera control is closed.");
            return -1;
        }

        // Validation runs before any write, so a rejected property leaves the device untouched.
        if (!validateProperty(property)) {
            Log.e(this.logTag,"Invalid CameraProperty.");
            return -1;
        }

        switch (model) {
            case "Interface": {
                result = 0;

                if (null == property) {
                    Log.e(this.logTag, "Argument error.(" + property + ")");
                } else if (null == this.control) {
                    Log.w(this.logTag, "Can not use uvc control.");
                } else {
                    // A missing uvcDevice or a LibraryException raises IOException, which stops
                    // the remaining settings. Settings written earlier stay applied, and the
                    // result is still 0.
                    try {
                        {
                            // Size and rate are written first; while capturing, validation has
                            // already required them to equal the current values.
                            this.control.setPreviewSize(property.getCaptureSize()[0], property.getCaptureSize()[1]);
                            this.control.setFrameRate(property.getCaptureFps());
                        }

                        // The mode is written before the manual time below, and that time is
                        // refused with a log if the device still reports automatic exposure.
                        this.control.setExposureMode(property.getExposureMode());
                        switch (property.getExposureMode()) {
                            case "manual": {
                                // The table is indexed by step + 5, as in toExposureStep, so step 0
                                // selects 166.
                                if ((property.getExposureStep() - this.minExposureStep) < this.exposureTimes.length) {
                                    int exposure = this.exposureTimes[property.getExposureStep() - this.minExposureStep];
                                    if (this.control.uvcDevice == null) {
                                        throw new IOException();
                                    }
                                    try {
                                        this.control.uvcDevice.getExposureTimeAbsolute();
                                        int exposureMin = (int) this.control.uvcDevice.getExposureTimeAbsoluteMin();
                                        int exposureMax = (int) this.control.uvcDevice.getExposureTimeAbsoluteMax();
                                        this.control.uvcDevice.getStep(UvcCameraControls.CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE);
                                        // 8: exposure is controlled automatically by the camera.
                                        if (8 == (int) this.control.uvcDevice.getAutoExposureMode()) {
                                            Log.e(this.control.logTag, "Can not set exposure. Because exposure mode is auto.");
                                        } else if (exposureMin <= exposure && exposure <= exposureMax) {
                                            this.control.uvcDevice.setExposureTimeAbsolute(exposure);
                                        } else {
                                            Log.e(this.control.logTag, "Argument error.(" + exposure + ")");
                                        }
                                    } catch (LibraryException e) {
                                        e.printStackTrace();
                                        throw new IOException();
                                    }
                                } else {
                                    Log.e(this.logTag, "setExposureStep error.");
                                }
                            }
                            // The manual case has no break and falls into this case, whose break
                            // ends the switch.
                            case "auto": {
                                // NOP.
                                break;
                            }
                            case "Unknown": {
                                // NOP.
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        // Brightness and sharpness follow the same pattern: read the device range,
                        // write the value only if it fits, and otherwise log and go on.
                        int brightness = property.getBrightness();
                        if (this.control.uvcDevice == null) {
                            throw new IOException();
                        }
                        try {
                            this.control.uvcDevice.getBrightness();
                            int brightnessMin = (int) this.control.uvcDevice.getBrightnessMin();
                            int brightnessMax = (int) this.control.uvcDevice.getBrightnessMax();
                            this.control.uvcDevice.getStep(UvcCameraControls.ProcessingUnitControl.BRIGHTNESS);
                            if (brightnessMin <= brightness && brightness <= brightnessMax) {
                                this.control.uvcDevice.setBrightness(brightness);
                            } else {
                                Log.e(this.control.logTag, "Argument error.(" + brightness + ")");
                            }
                        } catch (LibraryException e) {
                            e.printStackTrace();
                            // A library error on a read or write here stops everything after it,
                            // including white balance, power line frequency and pixel format.
                            throw new IOException();
                        }

                        int sharpness = property.getSharpness();
                        if (this.control.uvcDevice == null) {
                            throw new IOException();
                        }
                        try {
                            this.control.uvcDevice.getSharpness();
                            int sharpnessMin = (int) this.control.uvcDevice.getSharpnessMin();
                            int sharpnessMax = (int) this.control.uvcDevice.getSharpnessMax();
                            this.control.uvcDevice.getStep(UvcCameraControls.ProcessingUnitControl.SHARPNESS);
                            if (sharpnessMin <= sharpness && sharpness <= sharpnessMax) {
                                this.control.uvcDevice.setSharpness(sharpness);
                            } else {
                                Log.e(this.control.logTag, "Argument error.(" + sharpness + ")");
                            }
                        } catch (LibraryException e) {
                            e.printStackTrace();
                            throw new IOException();
                        }

                        // The mode is set first. Manual then writes the requested temperature, and
                        // each preset writes its fixed temperature through setWhiteBalance.
                        this.control.setWhiteBalanceMode(property.getWhiteBalanceMode());
                        switch (property.getWhiteBalanceMode()) {
                            case "manual": {
                                this.control.setWhiteBalance(property.getWhiteBalanceTemperature());
                                break;
                            }
                            case "cloudy-daylight":
                            case "daylight":
                            case "fluorescent":
                            case "incandescent":
                            case "twilight":
                            {
                                int whiteBalanceTemp = 0;
                                switch (property.getWhiteBalanceMode()) {
                                    case "cloudy-daylight": whiteBalanceTemp = 6000; break;
                                    case "daylight": whiteBalanceTemp = 5500; break;
                                    case "fluorescent": whiteBalanceTemp = 4200; break;
                                    case "incandescent": whiteBalanceTemp = 3200; break;
                                    case "twilight": whiteBalanceTemp = 3500; break;
                                }

                                // Falls through to the auto case for its break.
                                this.control.setWhiteBalance(whiteBalanceTemp);
                            }
                            case "auto": {
                                // NOP.
                                break;
                            }
                            case "Unknown": {
                                // NOP.
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        String powerLineFrequency = property.getPowerLineFrequencyControlMode();
                        if (this.control.uvcDevice == null) {
                            throw new IOException();
                        }
                        try {
                            switch (powerLineFrequency) {
                                case "50Hz": {
                                    // 50Hz is written to the device as 1 and 60Hz as 2.
                                    this.control.uvcDevice.setPowerLineFrequency(1L);
                                    break;
                                }
                                case "60Hz": {
                                    this.control.uvcDevice.setPowerLineFrequency(2L);
                                    break;
                                }
                            }
                        } catch (LibraryException e) {
                            // Unlike the other settings, a library error here is only printed and
                            // does not stop the pixel format step.
                            e.printStackTrace();
                        }

                        String captureDataFormat = property.getCaptureDataFormat();
                        // While capturing, the pixel format can only stay the same; otherwise the
                        // new value is stored in control.pixelFormat.
                        if (this.control.isCapturing() && !captureDataFormat.equals(this.control.pixelFormat)) {
                            Log.e(this.control.logTag, "Can not set property. Because capture started.");
                        } else {
                            this.control.pixelFormat = captureDataFormat;
                        }
                    } catch (IOException e) {
                        // Catching the error here means a device failure still returns 0.
                        e.printStackTrace();
                    }
                }

                break;
            }
            // Standalone mode writes nothing and returns -1.
            case "Standalone": {
                result = -1;
                break;
            }
            case "Unknown":
            default: {
                Log.w(this.logTag, "Unknown model.");
                result = -1;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the frame size list of the SupportedDevice entry whose vendor and product ids equal
     * the connected USB device's. It returns null in Standalone mode, in unknown modes, or when no
     * entry matches, and validateProperty treats null as having no supported sizes.
     */
    final List<int[]> getSupportedCaptureInfo() {
        List<int[]> captureInfos = null;

        String model = MoverioManager.getConnectionMode();

        switch (model) {
            case "Interface": {
                for (UvcCamera.SupportedDevice cameraModel : UvcCamera.SupportedDevice.values()) {
                    // Stops at the first match, so if two entries share ids, the earlier enum
                    // entry wins.
                    if (cameraModel.vendorId == this.control.usbDevice.getVendorId() && cameraModel.productId == this.control.usbDevice.getProductId()) {
                        captureInfos = cameraModel.frameSizes;
                        break;
                    }
                }
                break;
            }
            case "Standalone": {
                break;
            }
            case "Unknown":
            default: {
                Log.w(this.logTag, "Unknown model.");
                break;
            }
        }

        return captureInfos;
    }

    /**
     * Closes the UVC device and finalizes camDevice in Interface and Unknown modes; Standalone and
     * other mode strings leave both untouched. A null camDevice is rejected before the switch.
     */
    final void closeDevice(CameraDevice camDevice) {
        String model = MoverioManager.getConnectionMode();

        if (null == camDevice) {
            Log.e(this.logTag, "Argument error.(" + camDevice + ")");
            return;
        }

        switch (model) {
            case "Interface": {
                try {
                    // The device is closed before camDevice is finalized. A Throwable from either
                    // call is printed and swallowed, so if closing throws, finalize is skipped.
                    this.control.closeUvcDevice(false);
                    camDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                break;
            }
            case "Standalone": {
                break;
            }
            case "Unknown": {
                try {
                    this.control.closeUvcDevice(false);
                    camDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                break;
            }
            default: {
                Log.w(this.logTag, "Unknown model.");
                break;
            }
        }
    }

    /**
     * Builds a snapshot of the current device settings together with their ranges. Returns null
     * when control or uvcDevice is missing.
     */
    final CameraProperty getProperty() {
        CameraProperty property = null;

        if (null == this.control) {
            Log.w(this.logTag, "Can not use uvc control.");
            return null;
        }

        try {
            // Fields are filled in roughly the order applyProperty writes them. A missing
            // uvcDevice at any point returns null, so a partly filled property is never returned.
            property = new CameraProperty(this);

            {
                property.setCaptureSize(this.control.getPreviewSize()[0], this.control.getPreviewSize()[1]);
                property.setCaptureFps(this.control.previewSize[2]);
            }

            // Only manual mode maps the current exposure time back to a step; for example, a time
            // of 300 gives step 2 (332). Other modes report the default step 0.
            switch (this.control.getExposureMode()) {
                case "manual": {
                    property.setExposureStep(toExposureStep(this.control.getExposure()));
                    break;
                }
                default: {
                    property.setExposureStep(this.defaultExposureStep);
                    break;
                }
            }
            if (this.control.uvcDevice == null) {
                throw new IOException();
            }
            // The device exposure limits become step limits with the same rounding up, so a device
            // maximum above 1991 still reports step 5.
            property.exposureStepMin = toExposureStep((int) this.control.uvcDevice.getExposureTimeAbsoluteMin());
            if (this.control.uvcDevice == null) {
                throw new IOException();
            }
            property.exposureStepMax = toExposureStep((int) this.control.uvcDevice.getExposureTimeAbsoluteMax());

            property.setExposureMode(this.control.getExposureMode());

            property.setBrightness(this.control.getBrightness());
            if (this.control.uvcDevice == null) {
                throw new IOException();
            }
            property.brightnessMin = (int) this.control.uvcDevice.getBrightnessMin();
            if (this.control.uvcDevice == null) {
                throw new IOException();
            }
            property.brightnessMax = (int) this.control.uvcDevice.getBrightnessMax();

            property.setSharpness(this.control.getSharpness());
            if (this.control.uvcDevice == null) {
                throw new IOException();
            }
            property.sharpnessMin = (int) this.control.uvcDevice.getSharpnessMin();
            if (this.control.uvcDevice == null) {
                throw new IOException();
            }
            property.sharpnessMax = (int) this.control.uvcDevice.getSharpnessMax();

            {
                int whiteBalanceTemp = this.unsetValue;
                // Manual and preset modes report the channel's current temperature, while auto and
                // any other name report the device default.
                switch (this.control.getWhiteBalanceModeName()) {
                    case "manual":
                    case "cloudy-daylight":
                    case "daylight":
                    case "fluorescent":
                    case "incandescent":
                    case "twilight":
                    {
                        whiteBalanceTemp = this.control.getWhiteBalance();
                        break;
                    }
                    case "auto":
                    case "Unknown":
                    default: {
                        if (this.control.uvcDevice == null) {
                            throw new IOException();
                        }
                        whiteBalanceTemp = (int) this.control.uvcDevice.getWhiteBalanceTemperatureDefault();
                        break;
                    }
                }
                property.setWhiteBalanceTemperature(whiteBalanceTemp);
            }
            if (this.control.uvcDevice == null) {
                throw new IOException();
            }
            property.whiteBalanceTemperatureMin = (int) this.control.uvcDevice.getWhiteBalanceTemperatureMin();
            if (this.control.uvcDevice == null) {
                throw new IOException();
            }
            property.whiteBalanceTemperatureMax = (int) this.control.uvcDevice.getWhiteBalanceTemperatureMax();

            property.setWhiteBalanceMode(this.control.getWhiteBalanceModeName());

            property.setPowerLineFrequencyControlMode(this.control.getPowerLineFrequency());

            // The pixel format comes from the channel field that applyProperty stores, not from
            // the device.
            property.setCaptureDataFormat(this.control.pixelFormat);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return property;
    }
}
