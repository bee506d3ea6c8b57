/*
 * Empty final class, held by UsbHidDevice as a field that starts as null.
 */
package com.epson.moverio.hardware.usb;

public final class HidState {
}
