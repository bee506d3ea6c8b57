// Stand-in for a phone's AAC audio encoder, which Robolectric's codec list lacks and no served Java package provides:
// the glasses' SDK records the phone's microphone beside their camera through MediaCodec ("audio/mp4a-latm") and
// MediaMuxer. Glasses.attach lists it with AvcEncoder. It is a plain stand-in: it hands each buffer of 16-bit PCM on
// as it came, so the recording's audio track holds the microphone's samples unencoded.
package standin;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

final class AacEncoder {
    static final String NAME = "standin.aac.encoder";
    /** The largest buffer that the SDK's recorder queues: its microphone's read of at most 51200 bytes, doubled. */
    private static final int BUFFER_BYTES = 102400;

    private AacEncoder() {
    }

    static void install() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
                        .setIsEncoder(true).build())
                .build());
        ShadowMediaCodec.addEncoder(NAME, new ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES, (in, out) -> out.put(in)));
    }
}
