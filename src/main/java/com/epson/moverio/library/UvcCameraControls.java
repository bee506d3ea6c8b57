/*
 * Wraps a VideoStream so callers can stream frames, capture still images, and read or write the
 * camera's controls through typed identifiers. Construction builds a tree that mirrors the stream:
 * one UnitControl per VideoUnit and, inside each, one ControlBinding per ControlInfo, each tagged
 * with a CameraTerminalControl or ProcessingUnitControl constant or with a RawSelector. Control
 * accessors resolve an identifier through findControl and then call UsbJNI with the unit and
 * control ids, caching the value on the ControlInfo. startStreaming stores its callback in
 * frameCallback and starts the stream. startCapture needs a current format on the stream,
 * configures still images and routes them to pictureCallback, and startCaptueJPEG then uses the
 * size that startCapture stored.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.ErrorCode;
import com.epson.moverio.library.usb.UsbException;
import com.epson.moverio.library.usb.UsbJNI;
import com.epson.moverio.library.usb.VideoStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * UVC camera controls for video streaming and capture. Also provides access to UVC camera controls.
 *
 * @see com.epson.moverio.library.CameraConnector
 */
public final class UvcCameraControls
{
    /**
     * Stream whose handle every native call uses; the streaming, capture and stop methods throw
     * IllegalStateException when it is null.
     */
    public VideoStream    usbCamera;
    /**
     * One entry per VideoUnit of the stream, in the stream's order; findUnit returns the first one
     * of a kind, so a later unit of the same kind is never searched.
     */
    List<UnitControl> units;
    public boolean streaming;
    VideoSession     session;
    /**
     * Target of BufferedCallbackAdapter for streamed frames; replaced on each startStreaming call.
     */
    StreamCallback frameCallback;
    /**
     * Target of ProxyCallbackAdapter for captured still images; startCapture sets it before its
     * checks, so it is replaced even when that call then fails.
     */
    StreamCallback pictureCallback;
    
    /**
     * Stream callback, for single image avaliable or streaming image avaliable.
     */
    public interface StreamCallback
    {
        /**
         * Runs for each delivered frame; a LibraryException thrown here is turned into a
         * UsbException with the matching error code and thrown back to the stream.
         */
        void onFrame(Frame frame) throws LibraryException;
        /**
         * Called by the adapters for any error the stream reports, without passing the error
         * itself.
         */
        void onFailure();
    }

    /**
     * Frame passed to the stream callback.
     */
    public final class Frame
    {
        /**
         * BufferedCallbackAdapter replaces this in place before each callback, so a streamed Frame
         * must not be kept past its callback; captured images get a fresh Frame each time.
         */
        public VideoStream.StreamFrame frame;
        public final UvcCameraControls owner = UvcCameraControls.this;
        private Frame(VideoStream.StreamFrame frm)
        {
            frame = frm;
        }
        /**
         * Returns null while no stream frame is attached, as in the buffered adapter's Frame
         * before its first frame.
         */
        public byte[] getData()
        {
            return frame == null ? null : frame.data;
        }
    }
    
    public interface ControlId
    {
    }
    /**
     * Identifier for extension unit controls, built from the integer in the ControlInfo;
     * findBinding compares identifiers by reference, so only the instance a binding created itself
     * matches that binding.
     */
    public static final class RawSelector implements ControlId
    {
        private int value;
        private RawSelector(int v) { value = v; }
        @Override
        public String toString() { return Integer.toString(value); }
    }
    
    /**
     * Units whose VideoStream type is neither input terminal nor processing unit are all treated
     * as ExtensionUnit; lookups compare these constants, not their codes.
     */
    public enum UnitType
    {
        InputTerminal(2), ProcessingUnit(5), ExtensionUnit(6);
        private int code;
        UnitType(int code) { this.code = code; }
    }
    /**
     * Wraps one VideoUnit and holds a ControlBinding for each of its ControlInfo entries, built in
     * the constructor in list order.
     */
    public final class UnitControl
    {
        VideoStream.VideoUnit          usbUnit;
        private ArrayList<ControlBinding>    bindings;
        private UnitControl(VideoStream.VideoUnit unit)
        {
            usbUnit = unit;
            List<VideoStream.ControlInfo> ctrls = unit.controls;
            bindings = new ArrayList<ControlBinding>();
            for (VideoStream.ControlInfo c: ctrls)
            {
                bindings.add(new ControlBinding(this, c));
            }
        }
        /**
         * Linear search by reference equality that returns the first binding with this identifier,
         * or null for a null identifier or no match; bindings whose identifier stayed null never
         * match, since null is rejected first.
         */
        public ControlBinding findBinding(ControlId control)
        {
            if (control == null)
            {
                return null;
            }
            for (ControlBinding b: bindings)
            {
                if (b.controlId == control)
                {
                    return b;
                }
            }
            return null;
        }
    }
    /**
     * Pairs one ControlInfo with the public identifier that names it.
     */
    public final class ControlBinding
    {
        private UnitControl            unit;
        VideoStream.ControlInfo        usbControl;
        ControlId             controlId;
        private ControlBinding(UnitControl u, VideoStream.ControlInfo inf)
        {
            unit       = u;
            usbControl = inf;
            // Same mapping as findUnit: anything that is not an input terminal or processing unit
            // becomes ExtensionUnit.
            UnitType ut = u.usbUnit.type == VideoStream.UnitType.InputTerminal ? UnitType.InputTerminal :
                (u.usbUnit.type == VideoStream.UnitType.ProcessingUnit ? UnitType.ProcessingUnit : UnitType.ExtensionUnit);
            switch (ut)
            {
            case ProcessingUnit:
                // The enum constant whose VideoStream control is the same object as inf.control is
                // chosen; if none is, controlId stays null and findBinding can never return this
                // binding.
                for (ProcessingUnitControl p: ProcessingUnitControl.values())
                {
                    if (p.usbControl == inf.control) { controlId = p; break; }
                }
                break;
            case InputTerminal:
                for (CameraTerminalControl p: CameraTerminalControl.values())
                {
                    if (p.usbControl == inf.control) { controlId = p; break; }
                }
                break;
            case ExtensionUnit:
                // Extension controls have no enum, so the control must be an IntControlValue and
                // its integer becomes the selector; a control of any other type makes this cast
                // throw out of the constructor.
                VideoStream.IntControlValue rawSel = (VideoStream.IntControlValue)inf.control;
                controlId = new RawSelector(rawSel.value);
                break;
            default:
                throw new IllegalArgumentException();
            }
        }
        /**
         * Reads the value from the device on each call instead of using the cache, and refreshes
         * info.currentValue with it.
         */
        public long getCurrentValue() throws LibraryException
        {
            try
            {
                VideoStream.ControlInfo info = usbControl;
                // One-element array used as an out parameter; value[0] is taken as the result
                // after the native call.
                long[] value = new long[1];
                UsbJNI.setRangesLong(usbCamera.handle, info.unit.unitId, info.id, value);
                info.currentValue = value[0];
                return info.currentValue;
            }
            catch (UsbException e)
            {
                // USB failures surface as a LibraryException wrapping the original exception.
                throw new LibraryException(e);
            }
        }
    }

    /**
     * Listener for continuous streaming; one Frame is made up front and reused for every delivered
     * frame, so nothing is allocated per frame.
     */
    private final class BufferedCallbackAdapter implements VideoStream.FrameListener
    {
        Frame frame;
        
        private BufferedCallbackAdapter()
        {
            frame = new Frame(null);
        }

        @Override
        public void onFrame(VideoStream.StreamFrame f) throws UsbException
        {
            // The new stream frame is swapped in before the callback, so getData returns the
            // current data.
            frame.frame = f;
            try
            {
                frameCallback.onFrame(frame);
            } catch (LibraryException e) {
                // The error code is translated because the listener method declares only
                // UsbException.
                throw new UsbException(ErrorConverter.toUsbError(e.code));
            }
        }
        
        @Override
        public void onError(Throwable err)
        {
            if (err instanceof UsbException)
            {
                new LibraryException(ErrorConverter.fromUsbError(((UsbException)err).errorCode));
            }
            // Every error, whether a USB error or not, ends in onFailure; the callback is not told
            // which error occurred.
            frameCallback.onFailure();
        }
    }

    /**
     * Listener for still captures; unlike the buffered adapter, it wraps each frame in a new
     * Frame, so the callback may keep it.
     */
    private final class ProxyCallbackAdapter implements VideoStream.FrameListener
    {
        private ProxyCallbackAdapter() {}

        @Override
        public void onFrame(VideoStream.StreamFrame f) throws UsbException
        {
            Frame frm = new Frame(f);
            try
            {
                pictureCallback.onFrame(frm);
            } catch (LibraryException e) {
                throw new UsbException(ErrorConverter.toUsbError(e.code));
            }
        }
        
        @Override
        public void onError(Throwable err)
        {
            if (err instanceof UsbException)
            {
                new LibraryException(ErrorConverter.fromUsbError(((UsbException)err).errorCode));
            }
            pictureCallback.onFailure();
        }
    }
    
    /**
     * Package-private, so it is built inside this package from an open session and stream.
     * Bindings are built before the native enable call, so a failing extension control cast aborts
     * construction before the stream is enabled.
     */
    UvcCameraControls(VideoSession ses, VideoStream cam)
    {
        session = ses;
        usbCamera = cam;

        List<VideoStream.VideoUnit> usbUnits = cam.units;
        units = new ArrayList<UnitControl>();
        for (VideoStream.VideoUnit vu: usbUnits)
        {
            units.add(new UnitControl(vu));
        }

        streaming = true;

        // Timestamps are requested on the stream before it is enabled through its native handle.
        usbCamera.captureTimestamps = true;
        UsbJNI.enable(usbCamera.handle);
    }

    /**
     * Returns the first unit of the given kind, or null if the stream has none.
     */
    private UnitControl findUnit(UnitType utype)
    {
        for (UnitControl u: units)
        {
            UnitType ut = u.usbUnit.type == VideoStream.UnitType.InputTerminal ? UnitType.InputTerminal :
                (u.usbUnit.type == VideoStream.UnitType.ProcessingUnit ? UnitType.ProcessingUnit : UnitType.ExtensionUnit);
            if (ut == utype) return u;
        }
        return null;
    }

    /**
     * Searches the processing unit, then the input terminal, then the extension unit, each only
     * through the first unit of that kind; null means none of them has a binding for the
     * identifier.
     */
    private ControlBinding findControl(ControlId control)
    {
        UnitControl p = findUnit(UnitType.ProcessingUnit);
        ControlBinding c = p != null ? p.findBinding(control) : null;
        if (c != null) { return c; }

        p = findUnit(UnitType.InputTerminal);
        c = p != null ? p.findBinding(control) : null;
        if (c != null) { return c; }

        p = findUnit(UnitType.ExtensionUnit);
        c = p != null ? p.findBinding(control) : null;
        return c;
    }

    /**
     * A missing control gives 0, the same result as a real limit of 0, so callers cannot tell the
     * two apart from the return value alone.
     */
    private long getMaxValue(ControlId control)
    {
        ControlBinding c = findControl(control);
        return c == null ? 0 : c.usbControl.maximum;
    }

    private long getMinValue(ControlId control)
    {
        ControlBinding c = findControl(control);
        return c == null ? 0 : c.usbControl.minimum;
    }

    /**
     * Returns 0 without touching the device when the control is absent; otherwise it reads the
     * device.
     */
    public final long getValue(ControlId control) throws LibraryException
    {
        ControlBinding c = findControl(control);
        return c == null ? 0 : c.getCurrentValue();
    }

    /**
     * Always requests MJPEG at the given size and rate; frameCallback is set before start so the
     * adapter has a target as soon as frames arrive.
     */
    public final void startStreaming(int imageX, int imageY, int frameRate, int bufferCount, int color, boolean recordMode, StreamCallback callback) throws LibraryException
    {
        if (usbCamera == null) throw new IllegalStateException();
        try
        {
            VideoStream.VideoFormat fmt = new VideoStream.VideoFormat(VideoStream.CodecType.MJPEG, imageX, imageY, frameRate);
            frameCallback = callback;
            usbCamera.start(fmt, bufferCount, color, recordMode, new BufferedCallbackAdapter());
        }
        catch (UsbException e)
        {
            throw new LibraryException(e);
        }
    }

    /**
     * Prepares still capture on a stream that already has a format, and records the options on the
     * stream so startCaptueJPEG can use them.
     */
    public final void startCapture(int imageX, int imageY, int imageRotate, int colorMode, boolean twoFramesMode, StreamCallback callback)
        throws LibraryException
    {
        VideoStream cam = usbCamera;
        if (cam == null) throw new IllegalStateException();
        pictureCallback = callback;
        try
        {
            ProxyCallbackAdapter listener = new ProxyCallbackAdapter();
            // The codec comes from currentFormat, so calling this before the stream has a format
            // fails with INVALID_CALLING_SEQUENCE.
            if (cam.currentFormat == null)
            {
                throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
            }
            boolean stillCapture = cam.isCodecSupported(cam.currentFormat.codec);
            // without still capture support only the current frame size can be captured
            if (!stillCapture && (cam.currentFormat.width != imageX || cam.currentFormat.height != imageY))
            {
                // Example: a stream at 1280x720 without still support passes a request for
                // 1280x720, but a request for 1920x1080 fails here with INVALID_VALUE.
                throw new UsbException(ErrorCode.INVALID_VALUE);
            }
            // With the hardware decoder, two-frame mode is forced off whatever the caller asked
            // for.
            if (cam.usesHardwareDecoder(cam.currentFormat))
            {
                twoFramesMode = false;
            }
            // The native options are set first; the fields below are written only if that call
            // succeeds.
            UsbJNI.setImageOptions(cam.handle, cam.currentFormat.codec.code, imageX, imageY, imageRotate, colorMode, twoFramesMode, stillCapture);
            cam.configuredWidth = imageX;
            cam.configuredHeight = imageY;
            cam.rotation = imageRotate;
            cam.captureColorMode = colorMode;
            // The capture listener is installed on the stream here, and images reach
            // pictureCallback through it.
            cam.frameCallback = listener;
            cam.captureTwoFrames = twoFramesMode;
        }
        catch (UsbException e)
        {
            throw new LibraryException(e);
        }
    }

    /**
     * Uses configuredWidth and configuredHeight, so startCapture must have run first; each call
     * creates and starts a new DecodeThread.
     */
    public final void startCaptueJPEG()
    {
        VideoStream cam = usbCamera;
        if (cam == null) throw new IllegalStateException();
        // One frame of the size set by startCapture; DecodeThread fills it and hands it to the
        // capture listener.
        cam.currentFrame = cam.new StreamFrame(cam.configuredWidth, cam.configuredHeight, null);
        cam.decodeThread = cam.new DecodeThread();
        cam.decodeThread.start();
    }

    /**
     * This and the other convenience setters and getters pass one fixed identifier to setControl,
     * getValue or the range getters; values are not checked against minimum, maximum or step here.
     */
    public final void setBrightness(long value) throws LibraryException
    {
        setControl(ProcessingUnitControl.BRIGHTNESS, value);
    }

    /**
     * Identifiers without a binding are ignored silently, with no device call and no exception.
     */
    public final void setControl(ControlId control, long value) throws LibraryException
    {
        ControlBinding c = findControl(control);
        if (c == null) { return; }
        try
        {
            VideoStream.ControlInfo cc = c.usbControl;
            // The new value is written to the device first, and nothing below runs if that write
            // fails.
            UsbJNI.setRange(usbCamera.handle, cc.unit.unitId, cc.id, value);
            // refresh the controls that depend on the changed one
            if (cc.values != null)
            {
                // Each dependent ControlValue is looked up by reference among the same unit's
                // controls; null entries and values with no matching ControlInfo are skipped.
                for (VideoStream.ControlValue ctrl: cc.values)
                {
                    VideoStream.ControlInfo v2 = null;
                    if (ctrl != null)
                    {
                        for (VideoStream.ControlInfo ci: cc.unit.controls)
                        {
                            if (ci.control == ctrl)
                            {
                                v2 = ci;
                                break;
                            }
                        }
                    }
                    if (v2 != null)
                    {
                        // The dependent control's index is read back through a one-element out
                        // array and cached on that ControlInfo.
                        int[] index = new int[1];
                        UsbJNI.setRangesInt(usbCamera.handle, v2.unit.unitId, v2.id, index);
                        v2.index = index[0];
                    }
                }
            }
            // Caches the requested value rather than a value read back, so a later getValue still
            // reads the device.
            cc.currentValue = value;
        }
        catch (UsbException e)
        {
            throw new LibraryException(e);
        }
    }

    /**
     * Reports the stream's running flag, not the streaming field of this class.
     */
    public final boolean isStreaming()
    {
        if (usbCamera == null) throw new IllegalStateException();
        return usbCamera.running;
    }

    public final long getStep(ControlId control)
    {
        ControlBinding c = findControl(control);
        return c == null ? 0 : c.usbControl.step;
    }

    /**
     * Delegates to the stream; frameCallback and pictureCallback keep their values.
     */
    public final void stop()
    {
        if (usbCamera == null) throw new IllegalStateException();
        usbCamera.stop();
    }

    public final void setPowerLineFrequency(long value)throws LibraryException
    {
        setControl(ProcessingUnitControl.POWER_LINE_FREQUENCY, value);
    }

    public final long getBrightness() throws LibraryException
    {
        return getValue(ProcessingUnitControl.BRIGHTNESS);
    }

    /**
     * Like the other range getters, returns 0 for a missing control and uses the cached
     * ControlInfo value without a device call.
     */
    public final long getDefaultValue(ControlId control)
    {
        ControlBinding c = findControl(control);
        return c == null ? 0 : c.usbControl.defaultValue;
    }

    public final void setSharpness(long value) throws LibraryException
    {
        setControl(ProcessingUnitControl.SHARPNESS, value);
    }

    public final long getBrightnessMax()
    {
        return getMaxValue(ProcessingUnitControl.BRIGHTNESS);
    }

    public final void setWhiteBalanceTemperature(long value) throws LibraryException
    {
        setControl(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE, value);
    }

    public final long getBrightnessMin()
    {
        return getMinValue(ProcessingUnitControl.BRIGHTNESS);
    }

    public final void setWhiteBalanceTemperatureAuto(long value) throws LibraryException
    {
        setControl(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE_AUTO, value);
    }

    public final long getPowerLineFrequency() throws LibraryException
    {
        return getValue(ProcessingUnitControl.POWER_LINE_FREQUENCY);
    }

    public final void setAutoExposureMode(long value) throws LibraryException
    {
        setControl(CameraTerminalControl.AUTO_EXPOSURE_MODE, value);
    }

    public final long getSharpness() throws LibraryException
    {
        return getValue(ProcessingUnitControl.SHARPNESS);
    }

    public final void setExposureTimeAbsolute(long value) throws LibraryException
    {
        setControl(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE, value);
    }

    public final long getSharpnessMax()
    {
        return getMaxValue(ProcessingUnitControl.SHARPNESS);
    }

    public final long getSharpnessMin()
    {
        return getMinValue(ProcessingUnitControl.SHARPNESS);
    }

    public final long getWhiteBalanceTemperature() throws LibraryException
    {
        return getValue(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE);
    }

    public final long getWhiteBalanceTemperatureMax()
    {
        return getMaxValue(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE);
    }

    public final long getWhiteBalanceTemperatureMin()
    {
        return getMinValue(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE);
    }

    public final long getWhiteBalanceTemperatureDefault()
    {
        return getDefaultValue(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE);
    }

    public final long getWhiteBalanceTemperatureAuto() throws LibraryException
    {
        return getValue(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE_AUTO);
    }

    public final long getAutoExposureMode() throws LibraryException
    {
        return getValue(CameraTerminalControl.AUTO_EXPOSURE_MODE);
    }

    public final long getExposureTimeAbsolute() throws LibraryException
    {
        return getValue(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE);
    }

    public final long getExposureTimeAbsoluteMax()
    {
        return getMaxValue(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE);
    }

    public final long getExposureTimeAbsoluteMin()
    {
        return getMinValue(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE);
    }

    
    /**
     * Identifiers for camera terminal controls; bindings match a constant by its VideoStream
     * control object, not by its numeric code.
     */
    public enum CameraTerminalControl implements ControlId
    {
        SCANNING_MODE      (1, VideoStream.CameraControl.SCANNING_MODE),
        AUTO_EXPOSURE_MODE (2, VideoStream.CameraControl.AUTO_EXPOSURE_MODE),
        AUTO_EXPOSURE_PRIORITY(3, VideoStream.CameraControl.AUTO_EXPOSURE_PRIORITY),
        EXPOSURE_TIME_ABSOLUTE(4, VideoStream.CameraControl.EXPOSURE_TIME_ABSOLUTE),
        EXPOSURE_TIME_RELATIVE(5, VideoStream.CameraControl.EXPOSURE_TIME_RELATIVE),
        FOCUS_ABSOLUTE     (6, VideoStream.CameraControl.FOCUS_ABSOLUTE),
        FOCUS_RELATIVE     (7, VideoStream.CameraControl.FOCUS_RELATIVE),
        FOCUS_AUTO         (8, VideoStream.CameraControl.FOCUS_AUTO),
        IRIS_ABSOLUTE      (9, VideoStream.CameraControl.IRIS_ABSOLUTE),
        IRIS_RELATIVE      (10, VideoStream.CameraControl.IRIS_RELATIVE),
        ZOOM_ABSOLUTE      (11, VideoStream.CameraControl.ZOOM_ABSOLUTE),
        ZOOM_RELATIVE      (12, VideoStream.CameraControl.ZOOM_RELATIVE),
        PAN_TILT_ABSOLUTE  (13, VideoStream.CameraControl.PAN_TILT_ABSOLUTE),
        PAN_TILT_RELATIVE  (14, VideoStream.CameraControl.PAN_TILT_RELATIVE),
        ROLL_ABSOLUTE      (15, VideoStream.CameraControl.ROLL_ABSOLUTE),
        ROLL_RELATIVE      (16, VideoStream.CameraControl.ROLL_RELATIVE),
        PRIVACY            (17, VideoStream.CameraControl.PRIVACY),
        ;

        private int code;
        /**
         * Compared by reference with a ControlInfo's control when bindings are built.
         */
        private final VideoStream.ControlValue usbControl;
        
        private CameraTerminalControl(int c, VideoStream.CameraControl uc)
        {
            code = c;
            usbControl = uc;
        }
    }
    
    /**
     * Identifiers for processing unit controls, matched the same way through usbControl.
     */
    public enum ProcessingUnitControl implements ControlId
    {
        BACKLIGHT_COMPENSATION     ( 1, VideoStream.ProcessingControl.BACKLIGHT_COMPENSATION),
        BRIGHTNESS                 ( 2, VideoStream.ProcessingControl.BRIGHTNESS),
        CONTRAST                   ( 3, VideoStream.ProcessingControl.CONTRAST),
        GAIN                       ( 4, VideoStream.ProcessingControl.GAIN),
        POWER_LINE_FREQUENCY       ( 5, VideoStream.ProcessingControl.POWER_LINE_FREQUENCY),
        HUE                        ( 6, VideoStream.ProcessingControl.HUE),
        SATURATION                 ( 7, VideoStream.ProcessingControl.SATURATION),
        SHARPNESS                  ( 8, VideoStream.ProcessingControl.SHARPNESS),
        GAMMA                      ( 9, VideoStream.ProcessingControl.GAMMA),
        WHITE_BALANCE_TEMPERATURE  ( 10, VideoStream.ProcessingControl.WHITE_BALANCE_TEMPERATURE),
        WHITE_BALANCE_TEMPERATURE_AUTO ( 11, VideoStream.ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO),
        WHITE_BALANCE_COMPONENT    ( 12, VideoStream.ProcessingControl.WHITE_BALANCE_COMPONENT),
        WHITE_BALANCE_COMPONENT_AUTO ( 13, VideoStream.ProcessingControl.WHITE_BALANCE_COMPONENT_AUTO),
        DIGITAL_MULTIPLIER         ( 14, VideoStream.ProcessingControl.DIGITAL_MULTIPLIER),
        DIGITAL_MULTIPLIER_LIMIT   ( 15, VideoStream.ProcessingControl.DIGITAL_MULTIPLIER_LIMIT),
        HUE_AUTO                   ( 16, VideoStream.ProcessingControl.HUE_AUTO),
        ;

        private int code;
        private final VideoStream.ControlValue usbControl;
        
        private ProcessingUnitControl(int c, VideoStream.ProcessingControl uc)
        {
            code = c;
            usbControl = uc;
        }
    }
}
