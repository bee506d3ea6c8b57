/*
 * Wraps an opened USB device handle and builds UvcCameraControls for its video interface;
 * DeviceManager sets started.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.AbstractStream;
import com.epson.moverio.library.usb.StreamType;
import com.epson.moverio.library.usb.UsbDeviceHandle;
import com.epson.moverio.library.usb.VideoStream;

public final class VideoSession {


    boolean started = false;
    public UvcCameraControls stream;

    VideoSession(UsbDeviceHandle device) {
        this.device = device;
        for (AbstractStream iface : device.interfaces) {
            if (iface.getType().equals(StreamType.VIDEO)) {
                // With several VIDEO interfaces the last one wins; with none, stream stays null.
                this.stream = new UvcCameraControls(this, (VideoStream) iface);
            }
        }
    }

    private UsbDeviceHandle device;


}
