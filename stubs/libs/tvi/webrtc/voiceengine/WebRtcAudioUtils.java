// Stand-in for WebRTC as shipped in Twilio Video Android (tvi.webrtc), whose native code cannot load on the JVM: no media.
package tvi.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private WebRtcAudioUtils() {
    }

    /** Only the blacklist set through WebRtcAudioManager counts: the stand-in keeps no list of device models. */
    public static boolean deviceIsBlacklistedForOpenSLESUsage() {
        return WebRtcAudioManager.isBlacklistDeviceForOpenSLESUsage();
    }
}
