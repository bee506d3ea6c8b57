package com.epson.moverio.library.usb;

/**
 * Marker for objects that own a native handle.
 */
public interface UsbHandle {
}
