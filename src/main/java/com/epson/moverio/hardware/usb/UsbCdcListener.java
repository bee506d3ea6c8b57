/*
 * Callback interface with one argument-less method for signalling a change.
 */
package com.epson.moverio.hardware.usb;

/**
 * リスナーインターフェース
 */
public interface UsbCdcListener {
    void notifyChanged();
}
