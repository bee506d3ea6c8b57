// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant implements Participant {
    private final String identity;
    private final String sid;
    private final List<LocalVideoTrack> localVideoTracks = new ArrayList<>();

    LocalParticipant(String identity, String sid, List<LocalVideoTrack> videoTracks) {
        this.identity = identity;
        this.sid = sid;
        localVideoTracks.addAll(videoTracks);
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public String getSid() {
        return sid;
    }

    public boolean publishTrack(LocalVideoTrack localVideoTrack) {
        if (localVideoTracks.contains(localVideoTrack)) return false;
        return localVideoTracks.add(localVideoTrack);
    }

    public boolean unpublishTrack(LocalVideoTrack localVideoTrack) {
        return localVideoTracks.remove(localVideoTrack);
    }
}
