/*
 * Wraps the native USB library behind static methods. The static block picks a library variant
 * from the Android release string and loads it. Each wrapper whose first parameter is a handle
 * rejects 0 with IllegalStateException and then calls one private native entry point. Integer
 * results pass through throwForCode, which turns a non-zero code into a UsbException. Handles come
 * from calls that fill a caller-supplied long array, as UsbCapture does with fillHandles and
 * handles[0], and are later passed back to the per-handle calls; zero means no handle throughout.
 */
package com.epson.moverio.library.usb;

import android.app.Activity;
import android.app.Service;
import android.os.Build;

/**
 * Type safe wrapper for the native library.<br>
 *
 */
public final class UsbJNI {

	/**
	 * The table is indexed by native error code: entry n is the ErrorCode thrown for code n,
	 * covering 1 through 0x1D (29). Slot 0 is null and is never read, because throwForCode returns
	 * before the lookup for 0. Codes 3, 0x0F and 0x15 all map to USB_TRANSFER_ERROR, so the
	 * exception alone does not tell them apart. Appending an entry widens the range of codes that
	 * map to a named error instead of falling through to UNKNOWN_ERROR.
	 */
	private static final ErrorCode[] errorTable = new ErrorCode[] {
		null,										//0x0000 （エラーなし）
		ErrorCode.FATAL,							//0x0001 致命的なエラー
		ErrorCode.NO_MEMORY,						//0x0002 メモリ不足
		ErrorCode.USB_TRANSFER_ERROR,				//0x0003 USB転送エラー
		ErrorCode.INVALID_DEVICE_CONFIG,			//0x0004 対応していないデバイス設定値
		ErrorCode.CANNOT_USE_CODEC ,				//0x0005 利用できないコーデック
		ErrorCode.UNSUPPORTED_MACHINE,				//0x0006 未対応のマシン
		ErrorCode.INVALID_XFER_TYPE,				//0x0007 対応していない転送タイプ
		ErrorCode.INVALID_VIDEO_STREAM_PACKET,		//0x0008 不正なビデオ・ストリーム・パケット
		ErrorCode.SHORT_PACKET,						//0x0009 不足しているパケット
		ErrorCode.ERROR_FILEIO,						//0x000a FILE I/O でエラー
		ErrorCode.FATAL_11,							//0x000b
		ErrorCode.FATAL_12,							//0x000c
		ErrorCode.STOPPED,							//0x000d 停止された。
		ErrorCode.INVALID_FRAME_SIZE,				//0x000e 不正なフレームサイズ
		ErrorCode.USB_TRANSFER_ERROR,				//0x000f
		ErrorCode.ERROR_IN_DRIVER,					//0x0010 ドライバでエラー
		ErrorCode.ERROR_DECODE,						//0x0011 デコードでエラー
		ErrorCode.INVALID_VALUE,					//0x0012 不正
		ErrorCode.ERROR_OUT_OF_PERIOD1,				//0x0013
		ErrorCode.UNSUPPORTED_DEVICE,				//0x0014 未対応デバイス
		ErrorCode.USB_TRANSFER_ERROR,				//0x0015
		ErrorCode.INVALID_CALLING_SEQUENCE,			//0x0016 不正な呼び出し順序
		ErrorCode.TOO_SMALL_BUFFER_SIZE,			//0x0017 小さすぎるバッファサイズ
		ErrorCode.UNSUPPORTED_OPERATION,			//0x0018 未対応の動作
		ErrorCode.FAILED_GET_USB_DESCRIPTOR,		//0x0019 USB記述子取得に失敗
		ErrorCode.DEVICE_DISCONNECTED,				//0x001A デバイス接続が失われる
		ErrorCode.ERROR_OUT_OF_PERIOD2,				//0x001B
		ErrorCode.INVALID_JPEG_FORMAT,				//0x001C JPEG画像解析中にエラーが発生した
		ErrorCode.RECORD_SIZE_OVER					//0x001D
	};

	/**
	 * This message is used only for native code 2000. It is protected and not final, so it can be
	 * replaced before that error is raised.
	 */
	protected static String errorMessage;
	static {
		// This variant stays in effect when the release string cannot be parsed or the folded
		// version is below 440.
		String nativeLibVer = "400";
		errorMessage = "Please plug in the Dino-Lite via USB";
		try {
			//-- Get the Android version number
			String[] spl = android.os.Build.VERSION.RELEASE.split("\\.");
			int ver = 0;
			switch(spl.length) {
			case 1: ver = Integer.parseInt(spl[0]) * 100;
				break;
			case 2: ver = Integer.parseInt(spl[0]) * 100
					+ Integer.parseInt(spl[1]) * 10;
				break;
			case 3: ver = Integer.parseInt(spl[0]) * 100
					+ Integer.parseInt(spl[1]) * 10
					+ Integer.parseInt(spl[2]);
				break;
			}

			//-- Pick the native library variant for the Android version.
			if(ver >= 700) {
				// The variant is set before the two helper libraries load. If either load throws,
				// the catch still leaves "700", and the main load below asks for that variant.
				nativeLibVer = "700";
				System.loadLibrary("iftc++");
				System.loadLibrary("iftcutils");
			}
			else if(ver >= 440) {
				nativeLibVer = "440";
			}
		} catch(Throwable th) {
			//-- Keep the default library variant
		}

		// This load is outside the try. If it fails, the error escapes class initialization, and
		// later uses of UsbJNI fail too. On Android, System.loadLibrary maps the name to lib plus
		// the name plus .so, for example iftusb700 to libiftusb700.so.
		System.loadLibrary("iftusb" + nativeLibVer);
	}

	/**
	 * It returns 0 for success and otherwise always throws. Codes 1 to 29 use errorTable and 2000
	 * uses errorMessage. Every other value, including negatives, becomes UNKNOWN_ERROR with the
	 * number in the text, so 45 gives "Unknown(45)". Callers use it only for its throw, since the
	 * value it returns is always 0.
	 */
	private static int throwForCode(final int errNum) throws UsbException {
		if(errNum == 0)
			return errNum;
		else if(errNum >= 0 && errNum < errorTable.length)
			throw new UsbException(errorTable[errNum]);
		else if(errNum == 2000) { // Dino-Lite is plugged out.
			throw new UsbException(errorMessage);
		}
		throw new UsbException(ErrorCode.UNKNOWN_ERROR, "Unknown(" + errNum + ")");
	}

	// References every native entry point; any failure is ignored.
	static void linkNatives() {
		// All calls share one try, so the first Throwable ends the sequence and the entry points
		// after it are not reached. Each call also runs the native code with the zero and null
		// arguments shown.
		try {
			n000();
			n001(null);
			n002(null, null, null);
			n003(null);
			n004(null);
			n005(0, null);
			n006(null);
			n007(null, null, null, null, 0);
			n008(null, null, null, null, 0);
			n009(null, null, null);
			n010(null, null);
			n011(null, null, null, null, 0);
			n012(null, null, null, null, 0);
			n013(null, null, null);
			n014();
			n015();
			n016(null);
			n100(null, 0);
			n101(0L);
			n102(0L);
			n103(0L);
			n104(0L, true);
			n105(0L, null, null, null);
			n106(0L, 0);
			n107(0L, true, 0);
			n108(0L, null);
			n109(0L, 0);
			n200(0, 0, 0, 0, null, 0, 0, null);
			n201(0, 0, 0, 0, null, 0, 0, 0, 0L);
			n202(0, 0, 0, 0, 0, 0L, 0, 0, null);
			n203(0, 0, 0, null, 0, false, false, null, null);
			n204();
			n205(0, 0, 0, 0, null, 0, 0, 0, null);
			n206(0, 0, 0, 0, null, 0, 0, 0, 0L);
			n207(0, 0, 0, 0, 0L, 0, 0, 0, null);
			n208(0, 0, 0, 0, 0, null, 0, 0, 0, null, false, false);
			n209(0, 0, 0, 0, 0, null, 0, 0, null);
			n500(null, 0L, 0);
			n501(0L);
			n502(0L, 0, 0, 0, 0, 0, 0, 0, true);
			n503(0L);
			n504(0L, null);
			n505(0L);
			n506(0L);
			n507(0L, 0L, 0L, 0L);
			n508(0L, 0L, 0L, null);
			n509(0L, 0L, 0L, null);
			n510(0L, null);
			n511(0L, null);
			n512(0L, null);
			n513(0L, false);
			n514(0L, 0, 0, 0, 0, 0, true, false);
			n515(0L, 0);
			n516(0L, null);
			n517(0L);
			n518(0L, null);
			n519(0L, null);
			n520(0L, 0);
			n521(0L, false);
			n522(0L, false);
			n523(0L);
			n524(0L, 0, 0);
			n525(0L, false);
			n526(0L, false);
			n527(0L, null);
			n528(0L, 0);
			n529(0L, 0L);
			n530(0L, 0L);
			n531(0L, 0, 0, 0);
			n532(0L, 0);
			n533(0L, null);
			n534(0L, 0, null);
			n535(0L, 0);
			n536(0L, 0);
			n537(0L, 0L, 0L, null, 0);
			n538(0L, 0L, 0L, null, 0);
			n539(0L, 0);
			n540(0L, false);
			n541(0L);
			n600(null, 0L, 0);
			n601(0L);
			n602(0L);
			n603(0L, 0, 0);
			n604(0L, 0);
			n605(0L, null);
			n606(0L, null);
			n607(0L, null);
			n608(0L, 0L, 0L, 0L);
			n609(0L, 0L, 0L, null);
			n610(0L, null, 0);
			n611(0L, 0);
			n612(0L, false);
			n613(0L, false);
			n614(0L, 0);
			n700(null, 0L, 0L, 0);
			n701(0L);
			n702(0L, null);
			n703(0L);
			n704(0L);
			n705(0L, 0);
			n706(0L, 0);
			n800(null, 0L, 0L, 0);
			n801(0L);
			n802(0L);
			n803(0L);
			n804(0L, 0);
			n805(0L, 0);
			n806(0L, null, 0, null);
			n807(0L, null, 0, null);
			n900(null);
			n901(0L);
			n902(0L, false);
			n903(0L, 0, 0, 0, 0);
			n904(0L, null, 0);
		} catch(Throwable th) {
		}
	}

	/**
	 * n000 returns nothing, so unlike initDevice there is no code to convert.
	 */
	static void initialize() {
        n000();
    }
	
	/**
	 * The param object goes to native unchanged, and a non-zero result becomes a UsbException.
	 */
	public static void initDevice(Object param) throws UsbException {
		throwForCode(n001(param));
	}

	/**
	 * This is a void native call, so no error is converted here.
	 */
	public static void dispose(Object param) {
        n003(param);
    }

	public static void releaseObject(Object param) {
		n006(param);
	}

	static boolean isReady() {
		return n014();
	}

	static boolean isAvailable() {
        return n204();
    }

	/**
	 * Only a native result of exactly 1 counts as supported; 0, negatives and any other value give
	 * false. A zero handle throws IllegalStateException rather than returning false.
	 */
	static boolean isSupported(long handle, int index) {
		if(handle == 0)
			throw new IllegalStateException();
		return 1 == n515(handle, index);
	}

    /**
     * The three values go to native in order. setRangesInt and setRangesLong follow the same
     * pattern, differing only in the entry point and the element type of the array.
     */
    public static void setRange(long handle, long param1, long param2, long param3) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n507(handle, param1, param2, param3));
    }

    /**
     * The int array goes to native as is, and no length is checked here.
     */
    public static void setRangesInt(long handle, long param1, long param2, int[] values) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n509(handle, param1, param2, values));
    }

    public static void setRangesLong(long handle, long param1, long param2, long[] values) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n508(handle, param1, param2, values));
    }

    /**
     * This works like setRangesLong but against a separate entry point. The array is handed over
     * without a length check.
     */
    static void queryMap(long handle, long param1, long param2, long[] values) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n609(handle, param1, param2, values));
    }

    /**
     * The native setter returns nothing, so a zero handle is the only failure raised here.
     */
    public static void setTimeout(long handle, int seconds) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        n705(handle, seconds);
    }

    /**
     * This calls a separate entry point, n706, with a fixed value, and no result is checked.
     */
    public static void setDefaultTimeout(long handle) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        n706(handle, 5000000);
    }

    /**
     * The path string goes to native unchanged, and any non-zero result throws.
     */
    public static void setPath(long handle, String path) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n702(handle, path));
    }

    /**
     * Only the result code matters here, and nothing is returned to the caller.
     */
    static void queryInfo(long handle) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n703(handle));
    }

    /**
     * No result is checked, and no UsbException is declared.
     */
    static void flush(long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n704(handle);
    }

    /**
     * The four ints are forwarded in order, and a non-zero result throws.
     */
    public static void setCropRect(long handle, int param1, int param2, int param3, int param4) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n903(handle, param1, param2, param3, param4));
    }

    /**
     * It reads the handle field of the two known implementations. Any other UsbHandle throws
     * IllegalArgumentException, and so does null, because instanceof is false for null. The value
     * returned can be 0, for example after UsbCapture.close has cleared it.
     */
    static long getHandle(final UsbHandle handle) {
        if(handle instanceof AudioStream)
            return ((AudioStream)handle).handle;
        else if(handle instanceof UsbCapture)
            return ((UsbCapture)handle).handle;
        else
            throw new IllegalArgumentException();
    }

    /**
     * UsbCapture passes a one-element array and reads handles[0] after this returns without
     * throwing.
     */
    static void fillHandles(final long[] handles) throws UsbException {
        throwForCode(n900(handles));
    }

    /**
     * The handles array and mode go to native unchanged. The result is converted the same way as
     * in fillHandles.
     */
    static void openDevices(final long[] handles, int mode) throws UsbException {
        throwForCode(n100(handles, mode));
    }

    /**
     * parent is not checked for zero here, unlike the per-handle wrappers.
     */
    static void openChannel(final long[] handles, long parent, int mode) throws UsbException {
        throwForCode(n500(handles, parent, mode));
    }

    /**
     * This has the same shape as openChannel but calls a different entry point.
     */
    static void openDevicesAt(final long[] handles, long parent, int mode) throws UsbException {
        throwForCode(n600(handles, parent, mode));
    }

    /**
     * The native's fourth argument is always 0 here.
     */
    static void openPair(final long[] handles, long param1, long param2) throws UsbException {
        throwForCode(n700(handles, param1, param2, 0));
    }

    /**
     * It is a void native, so the zero-handle guard is the only error path.
     */
    static void closePair(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n701(handle);
    }

    static void releaseHandle(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n101(handle);
    }

    static void readIntArray(final long handle, final int[] values) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n108(handle, values));
    }

    /**
     * As with the other void calls, no native failure can surface; only a zero handle throws.
     */
    static void close(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n501(handle);
    }

    static void stop(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n503(handle);
    }

    /**
     * The raw int is returned without going through throwForCode, so the caller must interpret it.
     */
    static int getStatus(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        return n506(handle);
    }

    static void finish(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n517(handle);
    }

    /**
     * It is true only when the native returns 0; any non-zero value reads as not closed.
     */
    static boolean isClosed(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        return n523(handle) == 0;
    }

    /**
     * The native flag is always true here.
     */
    public static void enable(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n540(handle, true);
    }

    static void reset(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n601(handle);
    }

    static void setMode(final long handle, int mode) {
        if(handle == 0)
            throw new IllegalStateException();
        n604(handle, mode);
    }

    static void setOption(final long handle, int value) {
        if(handle == 0)
            throw new IllegalStateException();
        n611(handle, value);
    }

    /**
     * UsbCapture.close checks for zero before calling this, because this guard would otherwise
     * throw on a second close.
     */
    static void unlock(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        n901(handle);
    }

    /**
     * The seven ints and the flag are forwarded in order, and a non-zero result throws.
     */
    static void setVideoFormat(long handle, int param1, int param2, int param3, int param4, int param5, int param6, int param7, boolean param8) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n502(handle, param1, param2, param3, param4, param5, param6, param7, param8));
    }

    /**
     * The transfer wrappers take no handle, so their arguments go to native without a guard and
     * only the result code is converted.
     */
    static void runFrameTransfer(int code, int endpoint, int index, int uSize, int vSize,
                                 byte [] controlData, int dataOffset, int dataLength, int queryCode,
                                 byte[] data, boolean hasHeader, boolean isOutput) throws UsbException {
        throwForCode(n208(code, endpoint, index, uSize, vSize,
                controlData, dataOffset, dataLength, queryCode, data, hasHeader, isOutput));
    }

    static void runStreamTransfer(int code, int endpoint, int index, int uSize, int vSize,
                                  byte [] controlData, int dataOffset, int dataLength, byte[] data) throws UsbException {
        throwForCode(n209(code, endpoint, index, uSize, vSize,
                controlData, dataOffset, dataLength, data));
    }

    /**
     * command and length go to native together, so length is not checked against the array here.
     */
    static void sendPacket(int code, int endpoint, int index, int uSize, byte [] command, int length, int timeout, byte[] data) throws UsbException {
        throwForCode(n200(code, endpoint, index, uSize, command, length, timeout, data));
    }

    /**
     * The raw long is returned unchanged.
     */
    static long getValue(final long handle) {
        if(handle == 0)
            throw new IllegalStateException();
        return n541(handle);
    }

    /**
     * A non-negative result is a count and is returned unchanged. A negative result is an error
     * code with its sign flipped: -3 becomes 3 and throws USB_TRANSFER_ERROR, and -2000 throws
     * with errorMessage. Integer.MIN_VALUE negates to itself, stays negative, and so ends up as
     * UNKNOWN_ERROR.
     */
    static int readData(final long handle, final byte[] buffer) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        final int r = n504(handle, buffer);
        throwForCode(r >= 0 ? 0 : -r);
        return r;
    }

    /**
     * This uses the same sign convention as readData, against a different entry point.
     */
    static int readFrameInto(final long handle, final byte[] buffer) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        final int r = n516(handle, buffer);
        throwForCode(r >= 0 ? 0 : -r);
        return r;
    }

    /**
     * The five ints and two flags are forwarded in order.
     */
    public static void setImageOptions(long handle, int param1, int param2, int param3, int param4, int param5, boolean param6, boolean param7) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n514(handle, param1, param2, param3, param4, param5, param6, param7));
    }

    /**
     * Unlike readData, the result here only signals success or failure, and no count is returned.
     */
    static void readFrame(long handle, byte[] buffer) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n510(handle, buffer));
    }

    /**
     * The whole array is handed over with no separate length. writeData and writeChunk below work
     * the same way on their own entry points.
     */
    static void writeFrame(long handle, byte[] buffer) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n512(handle, buffer));
    }

    static void writeData(long handle, byte[] buffer) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n606(handle, buffer));
    }

    static void writeChunk(long handle, byte[] buffer) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n607(handle, buffer));
    }

    /**
     * An explicit length is passed, so NativeSink can send only the bytes actually read, for
     * example 300 of a 1024-byte frame buffer.
     */
    static void writeBuffer(long handle, byte[] buffer, int length) throws UsbException {
        if(handle == 0)
            throw new IllegalStateException();
        throwForCode(n904(handle, buffer, length));
    }

	/**
	 * These are private, so the entry points can be reached only through the wrappers above and
	 * linkNatives. They bind to the library loaded in the static block.
	 */
	private static native void n000();
	private static native int n001(Object param);
	private static native boolean n002(Object param, String first, String second);
	private static native void n003(Object param);
	private static native int n004(byte[] buffer);
	private static native int n005(int index, byte[] buffer);
	private static native void n006(Object param);
	private static native int n007(Activity activity, byte[] data, String subject, byte[] msg, int uid);
	private static native int n008(Activity activity, byte[] data, String subject, byte[] msg, int uid);
	private static native boolean n009(Activity activity, byte[] data, String subject);
	private static native int n010(Activity activity, byte[] data);
	private static native int n011(Service service, byte[] data, String subject, byte[] msg, int uid);
	private static native int n012(Service service, byte[] data, String subject, byte[] msg, int uid);
	private static native boolean n013(Service service, byte[] data, String subject);
	private static native boolean n014();
	private static native int n015();
	private static native void n016(byte[] buffer);
	private static native int n100(long[] handles, int mode);
	private static native void n101(long handle);
	private static native void n102(long handle);
	private static native int n103(long handle);
	private static native void n104(long handle, boolean enabled);
	private static native void n105(long handle, byte[] data, String name, Object target);
	private static native void n106(long handle, int value);
	private static native void n107(long handle, boolean enabled, int value);
	private static native int n108(long handle, int[] values);
	private static native void n109(long handle, int value);
	private static native int n200(int code, int endpoint, int index, int uSize, byte[] command, int length, int timeout, byte[] data);
	private static native int n201(int code, int endpoint, int index, int uSize, byte[] command, int length, int timeout, int flags, long address);
	private static native int n202(int code, int endpoint, int index, int uSize, int vSize, long address, int length, int timeout, byte[] data);
	private static native int n203(int code, int endpoint, int index, byte[] command, int length, boolean hasHeader, boolean isOutput, byte[] data, int[] result);
	private static native boolean n204();
	private static native int n205(int code, int endpoint, int index, int uSize, byte[] controlData, int dataOffset, int dataLength, int flags, byte[] data);
	private static native int n206(int code, int endpoint, int index, int uSize, byte[] controlData, int dataOffset, int dataLength, int flags, long address);
	private static native int n207(int code, int endpoint, int index, int uSize, long address, int dataOffset, int dataLength, int flags, byte[] data);
	private static native int n208(int code, int endpoint, int index, int uSize, int vSize, byte[] controlData, int dataOffset, int dataLength, int queryCode, byte[] data, boolean hasHeader, boolean isOutput);
	private static native int n209(int code, int endpoint, int index, int uSize, int vSize, byte[] controlData, int dataOffset, int dataLength, byte[] data);
	private static native int n500(long[] handles, long parent, int mode);
	private static native void n501(long handle);
	private static native int n502(long handle, int value1, int value2, int value3, int value4, int value5, int value6, int value7, boolean flag);
	private static native void n503(long handle);
	private static native int n504(long handle, byte[] buffer);
	private static native int n505(long handle);
	private static native int n506(long handle);
	private static native int n507(long handle, long value1, long value2, long value3);
	private static native int n508(long handle, long value1, long value2, long[] values);
	private static native int n509(long handle, long value1, long value2, int[] values);
	private static native int n510(long handle, byte[] buffer);
	private static native int n511(long handle, byte[] buffer);
	private static native int n512(long handle, byte[] buffer);
	private static native void n513(long handle, boolean enabled);
	private static native int n514(long handle, int value1, int value2, int value3, int value4, int value5, boolean flag1, boolean flag2);
	private static native int n515(long handle, int index);
	private static native int n516(long handle, byte[] buffer);
	private static native void n517(long handle);
	private static native int n518(long handle, byte[] buffer);
	private static native int n519(long handle, byte[] buffer);
	private static native void n520(long handle, int value);
	private static native void n521(long handle, boolean enabled);
	private static native void n522(long handle, boolean enabled);
	private static native int n523(long handle);
	private static native int n524(long handle, int value1, int value2);
	private static native int n525(long handle, boolean enabled);
	private static native int n526(long handle, boolean enabled);
	private static native void n527(long handle, int[] values);
	private static native void n528(long handle, int value);
	private static native void n529(long handle, long value);
	private static native void n530(long handle, long value);
	private static native void n531(long handle, int value1, int value2, int value3);
	private static native void n532(long handle, int value);
	private static native int n533(long handle, int[] values);
	private static native int n534(long handle, int index, int[] values);
	private static native int n535(long handle, int index);
	private static native void n536(long handle, int value);
	private static native int n537(long handle, long value1, long value2, byte[] buffer, int length);
	private static native int n538(long handle, long value1, long value2, byte[] buffer, int length);
	private static native int n539(long handle, int value);
	private static native void n540(long handle, boolean enabled);
	private static native long n541(long handle);
	private static native int n600(long[] handles, long parent, int mode);
	private static native void n601(long handle);
	private static native int n602(long handle);
	private static native int n603(long handle, int value1, int value2);
	private static native void n604(long handle, int mode);
	private static native int n605(long handle, byte[] buffer);
	private static native int n606(long handle, byte[] buffer);
	private static native int n607(long handle, byte[] buffer);
	private static native int n608(long handle, long value1, long value2, long value3);
	private static native int n609(long handle, long value1, long value2, long[] values);
	private static native int n610(long handle, byte[] buffer, int length);
	private static native void n611(long handle, int value);
	private static native void n612(long handle, boolean enabled);
	private static native void n613(long handle, boolean enabled);
	private static native void n614(long handle, int value);
	private static native int n700(long[] handles, long value1, long value2, int mode);
	private static native void n701(long handle);
	private static native int n702(long handle, String path);
	private static native int n703(long handle);
	private static native void n704(long handle);
	private static native void n705(long handle, int timeout);
	private static native void n706(long handle, int timeout);
	private static native int n800(long[] handles, long value1, long value2, int mode);
	private static native void n801(long handle);
	private static native int n802(long handle);
	private static native void n803(long handle);
	private static native void n804(long handle, int value);
	private static native void n805(long handle, int value);
	private static native int n806(long handle, byte[] buffer, int length, int[] result);
	private static native int n807(long handle, byte[] buffer, int length, int[] result);
	private static native int n900(long[] handles);
	private static native void n901(long handle);
	private static native void n902(long handle, boolean enabled);
	private static native int n903(long handle, int value1, int value2, int value3, int value4);
	private static native int n904(long handle, byte[] buffer, int length);
}
