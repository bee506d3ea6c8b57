// Stand-in for a phone's H.264 video encoder, which Robolectric's codec list lacks: the glasses' SDK records their
// camera through MediaCodec ("video/avc") and MediaMuxer. Glasses.attach lists it in Robolectric's MediaCodecList
// (ShadowMediaCodecList.addCodec) and backs it with ShadowMediaCodec.addEncoder; it takes planar YUV 4:2:0, as the
// SDK's recorder fills its frames, and each frame is encoded by jcodec's H264Encoder. Robolectric's ShadowMediaMuxer
// writes the encoded samples to the file.
package standin;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

final class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
    static final String NAME = "standin.avc.encoder";
    /** The glasses camera's largest frame, and its size in planar YUV 4:2:0. */
    private static final int MAX_WIDTH = 2592;
    private static final int MAX_HEIGHT = 1944;
    private static final int FRAME_BYTES = MAX_WIDTH * MAX_HEIGHT * 3 / 2;

    private H264Encoder encoder;
    private Picture picture;
    private ByteBuffer encoded;
    private int width;
    private int height;

    /** Makes it the device's only codec (Robolectric lists none). */
    static void install() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_WIDTH, MAX_HEIGHT))
                        .setIsEncoder(true).setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar}).build())
                .build());
        ShadowMediaCodec.addEncoder(NAME, new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, new AvcEncoder()));
    }

    /** A new stream: its frame size, and a fresh encoder that starts on a key frame. */
    @Override
    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // jcodec codes whole 16×16 blocks; the picture is cropped back to the frame's size
        picture = Picture.createCropped((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J, new Rect(0, 0, width, height));
        encoder = H264Encoder.createH264Encoder();
        // a phone's encoder keeps up with the camera; jcodec's comes nearest without searching for motion
        encoder.setMotionSearchRange(0);
        encoded = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
    }

    /** Encodes one frame; an empty one (the end of the stream) gives no output. */
    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        if (in.remaining() < width * height * 3 / 2) return;
        int base = in.position();
        for (int plane = 0; plane < 3; plane++) {
            int w = plane == 0 ? width : width / 2, h = plane == 0 ? height : height / 2;
            int offset = base + (plane == 0 ? 0 : width * height + (plane - 1) * w * h);
            byte[] data = picture.getPlaneData(plane);
            int stride = picture.getPlaneWidth(plane);
            for (int y = 0; y < h; y++) {
                // jcodec keeps samples signed, less 128
                for (int x = 0; x < w; x++) data[y * stride + x] = (byte) ((in.get(offset + y * w + x) & 0xff) - 128);
            }
        }
        encoded.clear();
        out.put(encoder.encodeFrame(picture, encoded).getData());
    }
}
