/*
 * Keeps one process-wide DeviceManager that wraps a shared UsbDeviceManager with audio streams
 * enabled, and opens at most one VideoSession on a USB device that exposes a video interface.
 * getInstance must come first; getSession caches its session until release, which releases the USB
 * manager, clears both static references if they still point here, and stops a started session's
 * camera controls.
 */
package com.epson.moverio.library;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbManager;

import com.epson.moverio.library.usb.AbstractStream;
import com.epson.moverio.library.usb.CodecUtils;
import com.epson.moverio.library.usb.ErrorCode;
import com.epson.moverio.library.usb.StreamType;
import com.epson.moverio.library.usb.UsbDeviceHandle;
import com.epson.moverio.library.usb.UsbDeviceManager;
import com.epson.moverio.library.usb.UsbException;
import com.epson.moverio.library.usb.UsbJNI;

public final class DeviceManager {

    private static DeviceManager instance;

    /**
     * Returns the first instance built until it is released, and later contexts are ignored. The USB manager is shared
     * through UsbDeviceManager.instance, and initDevice runs only when that is created here.
     */
    public static DeviceManager getInstance(Context context) throws LibraryException {
        if (instance != null) {
            return instance;
        }

        try {
            UsbDeviceManager usbService;
            // An existing shared USB manager is reused, so the context passed here is not used to
            // build a new one.
            if (UsbDeviceManager.instance != null) {
                usbService = UsbDeviceManager.instance;
            } else {
                UsbJNI.initDevice(context);
                final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // A missing USB system service becomes a LibraryException with
                // USB_SERVICE_NOT_AVAILABLE.
                if (usbManager == null)
                    throw new UsbException(ErrorCode.USB_SERVICE_NOT_AVAILABLE);

                UsbDeviceManager.instance = usbService = new UsbDeviceManager(context, usbManager);
            }

            // enableType runs for each new DeviceManager, including when the USB manager was
            // reused.
            usbService.enableType(StreamType.AUDIO);
            instance = new DeviceManager();
            instance.usbService = usbService;
            return instance;
        } catch (UsbException e) {
            throw new LibraryException(e);
        }
    }

    public final void release() {
        this.usbService.release();
        // The identity checks keep release from clearing a newer instance that has already
        // replaced this one.
        if (UsbDeviceManager.instance == this.usbService) {
            UsbDeviceManager.instance = null;
        }
        if (instance == this) {
            instance = null;
        }

        // Only a started session has its controls stopped and unlinked from it; the session
        // reference is dropped in either case.
        if (this.session != null) {
            if (this.session.started) {
                this.session.started = false;
                if (this.session.stream != null) {
                    UvcCameraControls controls = this.session.stream;
                    controls.stop();
                    controls.session = null;
                }
            }
            this.session = null;
        }
    }

    public final VideoSession getSession(ContextWrapper wrapper) throws LibraryException {
        // Returns the cached session whatever wrapper is passed, until release clears it.
        if (session != null) {
            return session;
        } else try {
            UsbDeviceHandle handle = this.usbService.openDevice(wrapper, new UsbDeviceManager.DeviceSelector() {
                @Override
                public UsbDeviceHandle select(UsbDeviceHandle.DeviceList list) {
                    // Keeps handles with at least one VIDEO interface, then returns the first kept
                    // handle whose vendor id is 0x1BCF with product id 0x2CAC, or whose vendor id
                    // is 0x04B8; for example a video handle with vendor 0x1BCF and any other
                    // product id is skipped. null is returned when nothing matches.
                    UsbDeviceHandle.DeviceList result = new UsbDeviceHandle.DeviceList(list.size());
                    for (UsbDeviceHandle handle : list) {
                        boolean match = false;
                        for (AbstractStream stream : handle.interfaces) {
                            if (stream.getType() == StreamType.VIDEO) {
                                match = true;
                                break;
                            }
                        }

                        if (match) {
                            result.add(handle);
                        }
                    }

                    if (result.isEmpty()) {
                        return null;
                    }

                    for (UsbDeviceHandle handle : result) {
                        if ((handle.device.getVendorId() == 0x1BCF && handle.device.getProductId() == 0x2CAC)
                                || handle.device.getVendorId() == 0x04B8) {
                            return handle;
                        }
                    }

                    return null;
                }
            });
            // The new session is marked started so release knows to stop its controls.
            session = new VideoSession(handle);
            session.started = true;
            return session;
        } catch (UsbException e) {
            throw new LibraryException(e);
        }
    }

    @Override
    protected final void finalize() {
        // Also runs release when the manager is garbage collected.
        this.release();
    }

    private DeviceManager() {
        //init native
        if (debugEnabled) {
            CodecUtils.initNative();
        }
    }

    public UsbDeviceManager usbService = null;

    private static boolean debugEnabled;

    private VideoSession session;


}
