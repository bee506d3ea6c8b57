package com.epson.moverio.hardware.camera;

/**
 * Receives the captured frames of the headset camera.
 */
public interface CaptureDataCallback {
    /**
     * @param timestamp frame time stamp, or -1 when the frame has none
     * @param data      frame bytes
     */
    void onCaptureData(long timestamp, byte[] data);
}
