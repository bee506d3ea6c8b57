// Stand-in for WebRTC as shipped in Twilio Video Android (tvi.webrtc), whose native code cannot load on the JVM: no media.
package tvi.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A surface that would show frames; with no media it stays empty, but mirroring and pausing are kept. */
public class SurfaceViewRenderer extends SurfaceView {
    private boolean mirror;
    private float fpsReduction = Float.POSITIVE_INFINITY;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void pauseVideo() {
        fpsReduction = 0f;
    }

    public void disableFpsReduction() {
        fpsReduction = Float.POSITIVE_INFINITY;
    }
}
