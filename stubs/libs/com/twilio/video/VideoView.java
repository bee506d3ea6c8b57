// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;

import tvi.webrtc.SurfaceViewRenderer;

public class VideoView extends SurfaceViewRenderer {
    private VideoScaleType videoScaleType = VideoScaleType.ASPECT_FIT;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
        requestLayout();
    }

    /** Puts the view's surface over other surfaces in the window, or back under them. */
    public void applyZOrder(boolean overlaySurface) {
        setZOrderMediaOverlay(overlaySurface);
    }
}
