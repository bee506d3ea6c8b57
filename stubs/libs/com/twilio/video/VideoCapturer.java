// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

/** A source of frames for a LocalVideoTrack: the track starts it when created and stops it when released. */
public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture();

    boolean isScreencast();
}
