// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    private VideoCapturer videoCapturer;

    private LocalVideoTrack(boolean enabled, VideoCapturer videoCapturer, String name) {
        super(name, enabled);
        this.videoCapturer = videoCapturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        return create(context, enabled, videoCapturer, null, null);
    }

    /** Starts the capturer at the largest size and rate the constraints allow (VGA at 30 fps without them). */
    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer,
                                         VideoConstraints videoConstraints, String name) {
        VideoDimensions dimensions = videoConstraints != null ? videoConstraints.getMaxVideoDimensions()
                : VideoDimensions.VGA_VIDEO_DIMENSIONS;
        int fps = videoConstraints != null ? videoConstraints.getMaxFps() : 30;
        videoCapturer.startCapture(dimensions.width, dimensions.height, fps);
        return new LocalVideoTrack(enabled, videoCapturer, name != null ? name : java.util.UUID.randomUUID().toString());
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public void release() {
        if (videoCapturer != null) {
            videoCapturer.stopCapture();
            videoCapturer = null;
        }
    }
}
