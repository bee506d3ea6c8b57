// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack {
    private final String name;
    protected boolean enabled;
    private final List<VideoView> renderers = new ArrayList<>();

    protected VideoTrack(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The view is kept as a renderer of this track; with no media it receives no frames. */
    public void addRenderer(VideoView videoView) {
        if (!renderers.contains(videoView)) renderers.add(videoView);
    }

    public void removeRenderer(VideoView videoView) {
        renderers.remove(videoView);
    }
}
