// Stand-in for the phone's microphone. Robolectric's AudioRecord answers every read at once, so the SDK's audio thread,
// which records the microphone beside the glasses' camera, would read as fast as the machine goes; a microphone gives
// its samples in real time. Glasses.attach makes this the source of Robolectric's AudioRecord: each read is filled with
// the one byte that the microphone hears (silence unless a caller sets another) and returns after the time that many
// bytes take at the rate the SDK records, 44.1 kHz, two channels of 16 bits.
package standin;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

public final class PhoneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final int BYTES_PER_SECOND = 44100 * 2 * 2;
    /** What the microphone hears, in every byte of every sample. */
    public static volatile byte heard;

    static void install() {
        heard = 0;
        ShadowAudioRecord.setSource(new PhoneMicrophone());
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, heard);
        try {
            Thread.sleep(sizeInBytes * 1000L / BYTES_PER_SECOND);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInBytes;
    }
}
