/*
 * Empty class with a package-private constructor; UsbDeviceManager creates one and keeps it.
 */
package com.epson.moverio.library.usb;

public final class UsbConstants
{
  UsbConstants()
  {
  }
}
