package com.epson.moverio.library;

/**
 * Converts between the library's error codes and those of the USB layer, by constant name.
 */
final class ErrorConverter {

    private ErrorConverter() {
    }

    static com.epson.moverio.library.usb.ErrorCode toUsbError(ErrorCode e) {
        return ErrorCode.toUsbError(e);
    }

    static ErrorCode fromUsbError(com.epson.moverio.library.usb.ErrorCode e) {
        return ErrorCode.fromUsbError(e);
    }
}
