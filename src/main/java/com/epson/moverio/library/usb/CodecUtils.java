/*
 * Static helpers for the USB library. They map channel counts, sample sizes and rates to Android
 * constants or index values, and define color-format and conversion enums whose numeric codes go
 * to native frame conversion in UsbJNI. They also cache whether the native library is available
 * and find the first platform encoder or decoder for a MIME type. Each mapping method accepts only
 * the values it lists and throws IllegalArgumentException for anything else.
 */
package com.epson.moverio.library.usb;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

public final class CodecUtils {
	/**
	 * Stays null until the first isNativeSupported call, which stores the UsbJNI.isAvailable
	 * result so later calls reuse it.
	 */
	private static Boolean nativeSupported;
	/**
	 * Logs under the "UsbLib" tag and returns true unconditionally, so a call can stand in a
	 * boolean expression.
	 */
	static boolean logError(String message, Throwable e) {
		Log.e("UsbLib", message, e);
		return true;
	}
	
	/**
	 * True below API level 24; elsewhere this picks the native recording path over the MediaCodec
	 * path.
	 */
	public static boolean isPreNougat() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
	}
	
	/**
	 * Accepts only 1 or 2; any other count, including 0, throws. fromAndroidChannelConfig reverses
	 * the mapping.
	 */
	public static int toAndroidChannelConfig(int channelCount) {
		switch (channelCount) {
		case 1: return AudioFormat.CHANNEL_IN_MONO;
		case 2: return AudioFormat.CHANNEL_IN_STEREO;
		default: throw new IllegalArgumentException();
		}
	}
	
	public static int fromAndroidChannelConfig(int channelConfig) {
		switch (channelConfig) {
		case AudioFormat.CHANNEL_IN_MONO: return 1;
		case AudioFormat.CHANNEL_IN_STEREO: return 2;
		default: throw new IllegalArgumentException();
		}
	}

	/**
	 * Maps 1 to 3 and 2 to 2; any other value throws.
	 */
	public static int toBitsPerSampleIndex(int bitsPerSample) {
		switch (bitsPerSample) {
		case 1: return 3;
		case 2: return 2;
		default: throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Maps 2 to 2 and 3 to 1; any other value throws.
	 */
	public static int toSampleRateIndex(int sampleRate) {
		switch (sampleRate) {
			case 2: return 2;
			case 3: return 1;
			default: throw new IllegalArgumentException();
		}
	}
	
	public enum ColorFormat {
		RGB565(1),
		GRAY8(10), GRAY8_RED(11), GRAY8_GREEN(12), GRAY8_BLUE(13),
		YUV420P(20), YUV420SP(21), YVU420SP(22),
		JPEG(30), BMP24(31);
		
		/**
		 * Passed to native conversion as the format identifier; related formats share a tens
		 * digit.
		 */
		int code;
		ColorFormat(int code) { this.code = code; }
	}
	
	public enum ColorConversion {
		RGB565_TO_RGB565(ColorFormat.RGB565, ColorFormat.RGB565),
		RGB565_TO_GRAY8(ColorFormat.RGB565, ColorFormat.GRAY8),
		RGB565_TO_GRAY8_RED(ColorFormat.RGB565, ColorFormat.GRAY8_RED),
		RGB565_TO_GRAY8_GREEN(ColorFormat.RGB565, ColorFormat.GRAY8_GREEN),
		RGB565_TO_GRAY8_BLUE(ColorFormat.RGB565, ColorFormat.GRAY8_BLUE),
		RGB565_TO_YUV420P(ColorFormat.RGB565, ColorFormat.YUV420P),
		RGB565_TO_YUV420SP(ColorFormat.RGB565, ColorFormat.YUV420SP),
		GRAY8_TO_RGB565(ColorFormat.GRAY8, ColorFormat.RGB565),
		YUV420P_TO_RGB565(ColorFormat.YUV420P, ColorFormat.RGB565),
		YUV420SP_TO_RGB565(ColorFormat.YUV420SP, ColorFormat.RGB565),
		YVU420SP_TO_RGB565(ColorFormat.YVU420SP, ColorFormat.RGB565);

		/**
		 * The convert methods pass source.code and target.code, never the enum itself.
		 */
		ColorFormat source;
		ColorFormat target;
		ColorConversion(ColorFormat source, ColorFormat target) {
			this.source = source;
			this.target = target;
		}
	}
	
	public static boolean isNativeSupported() {
		// Checks only on the first call; the result is then fixed for the life of the class.
		if (nativeSupported == null)
			nativeSupported = UsbJNI.isAvailable();
		return nativeSupported.booleanValue();
	}

	public static void initNative() {
		UsbJNI.linkNatives();
	}
	
	protected static void convertFrame(ColorConversion conversion, int sourceWidth, int blockWidth, int sourceHeight, int sourceStride, byte[] sourceBuffer, int targetWidth, int targetHeight, byte[] targetBuffer, boolean isSigned, boolean isBigEndian) throws UsbException {
		// Passes blockWidth, stride, isSigned and isBigEndian through unchanged, together with
		// both format codes.
		UsbJNI.runFrameTransfer(conversion.source.code, sourceWidth, blockWidth, sourceHeight, sourceStride, sourceBuffer, conversion.target.code, targetWidth, targetHeight, targetBuffer, isSigned, isBigEndian);
	}
	
	public static void convertFrameSimple(ColorConversion conversion, int sourceWidth, int sourceHeight, int sourceStride, byte[] sourceBuffer, int targetWidth, byte[] targetBuffer) throws UsbException {
		// No target height is passed. UsbMediaRecorder calls this with the source width as the
		// target width.
		UsbJNI.sendPacket(conversion.source.code, sourceWidth, sourceHeight, sourceStride, sourceBuffer, conversion.target.code, targetWidth, targetBuffer);
	}
	
	protected static MediaCodecInfo findEncoder(String mimeType) {
		// Walks REGULAR_CODECS in platform order and returns the first encoder listing mimeType,
		// compared without regard to case. Returns null when none matches.
		MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo[] infos = list.getCodecInfos();
		for (int i = 0; i < infos.length; i++) {
			final MediaCodecInfo info = infos[i];
			if (!info.isEncoder())
				continue;
			final String[] types = info.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType))
					return info;
			}
		}
		return null;
	}
	
	protected static MediaCodecInfo findDecoder(String mimeType) {
		// Mirrors findEncoder but skips encoders, so only decoders can match; returns null when
		// none does.
		MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo[] infos = list.getCodecInfos();
		for (int i = 0; i < infos.length; i++) {
			final MediaCodecInfo info = infos[i];
			if (info.isEncoder())
				continue;
			final String[] types = info.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType))
					return info;
			}
		}
		return null;
	}
}
