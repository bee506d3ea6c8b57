package com.epson.moverio.library.usb;

/**
 * Implemented by UsbMediaRecorder; true from the end of start() until stop().
 */
interface RecordingState {
	boolean isRecording();
}
