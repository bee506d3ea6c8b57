/*
 * Checked exception carrying a library ErrorCode, built from a UsbException or directly from a
 * code.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.UsbException;

public final class LibraryException extends Exception {

    public ErrorCode code;

    public LibraryException(UsbException e) {
        // USER_SPECIFIC keeps the USB exception's own message; other codes use the code's text.
        super((e.errorCode == com.epson.moverio.library.usb.ErrorCode.USER_SPECIFIC)
                ? e.getMessage() : e.errorCode.toString());
        code = ErrorCode.fromUsbError(e.errorCode);
    }

    public LibraryException(ErrorCode code) {
        super(code.toString());
        this.code = code;
    }
}
