/*
 * Library-level error codes, each carrying a readable message that toString returns, with
 * conversions to and from the USB layer's ErrorCode enum matched by constant name.
 */
package com.epson.moverio.library;

public enum ErrorCode {

    UNKNOWN_ERROR("Unknown error"),
    /**
     * Its message is null, so toString returns null; LibraryException uses the USB exception's own
     * message for this code instead.
     */
    USER_SPECIFIC(null),
    FATAL("Fatal (1)"),
    FATAL_11("Fatal (11)"),
    FATAL_12("Fatal (12)"),
    UNSUPPORTED_OPERATION("Unsupported operation"),
    USB_SERVICE_NOT_AVAILABLE("USB Service is not available"),
    NO_DEVICE_FOUND("No device was found"),
    NO_DEVICE_SELECTED("No device was selected"),
    FAILED_OPEN_DEVICE("Failed to open device"),
    USB_TRANSFER_ERROR("USB transfer error"),
    INVALID_VIDEO_STREAM_PACKET("Invalid video stream packet"),
    SHORT_PACKET("Short packet"),
    NO_MEMORY("No enough memory"),
    UNSUPPORTED_MACHINE("Unsupported machine"),
    STOPPED("Stopped"),
    INVALID_VALUE("Invalid value"),
    FILE_ALREADY_OPENED("File is already opened"),
    FILE_NOT_OPENED("File is not opened"),
    INVALID_FRAME_SIZE("Invalid frame size"),
    ERROR_IN_DRIVER("Error in driver"),
    INVALID_CALLING_SEQUENCE("Invalid calling sequence"),
    INVALID_XFER_TYPE("Invalid transfer type"),
    INVALID_VID_PID("Invalid device"),
    CANNOT_USE_CODEC("Cannot use Codec"),
    ERROR_DECODE("Failed to decode"),
    ERROR_FILEIO("Error at file I/O"),
    INVALID_DEVICE_CONFIG("Invalid device configuration"),
    INTERRUPTED("Interrupted"),
    UNSUPPORTED_DEVICE("Unsupported device"),
    TOO_SMALL_BUFFER_SIZE("Too small buffer size"),
    FAILED_GET_USB_DESCRIPTOR("Failed to get descriptors"),
    STREAMING_STARTED("Streaming started"),
    STREAMING_NOT_STARTED("Streaming is not yet started"),
    DEVICE_DISCONNECTED("Device was disconnected"),
    CAPTURING_STARTED("Capturing started"),
    STILL_IMAGE_CAPTURE_NOT_SUPPORTED("Still Image Capture is not supported"),
    ;

    private ErrorCode(final String message) {
        this.message = message;
    }

    /**
     * Scans every constant comparing names: a USB code named STOPPED maps to STOPPED here, and a
     * name with no match here yields UNKNOWN_ERROR.
     */
    static ErrorCode fromUsbError(com.epson.moverio.library.usb.ErrorCode e) {
        final String name = e.name();
        for (ErrorCode code : ErrorCode.values()) {
            if (code.name().equals(name)) {
                return code;
            }
        }

        return UNKNOWN_ERROR;
    }

    /**
     * Same name match in the other direction, falling back to the USB enum's UNKNOWN_ERROR.
     */
    static com.epson.moverio.library.usb.ErrorCode toUsbError(ErrorCode e) {
        final String name = e.name();
        for (com.epson.moverio.library.usb.ErrorCode code : com.epson.moverio.library.usb.ErrorCode.values()) {
            if (code.name().equals(name)) {
                return code;
            }
        }

        return com.epson.moverio.library.usb.ErrorCode.UNKNOWN_ERROR;
    }

    @Override
    public final String toString() {
        return this.message;
    }

    private String message;

}
