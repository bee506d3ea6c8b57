// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

public class Vp8Codec extends VideoCodec {
    public Vp8Codec() {
        super("VP8");
    }
}
