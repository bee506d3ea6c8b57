// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    public RemoteVideoTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
