/*
 * Enumerates the error kinds carried by UsbException, each constant holding a readable message
 * that toString returns. The constants carry no numeric codes of their own. USER_SPECIFIC has no
 * message and is the code attached when a UsbException is built from a message alone.
 * ERROR_OUT_OF_PERIOD1 and ERROR_OUT_OF_PERIOD2 share the same text, so only the constants
 * themselves, not their messages, tell them apart. The same holds wherever a message is compared
 * instead of the constant.
 */
package com.epson.moverio.library.usb;

/**
 *    USBのエラー列挙型
 *
 *
 */
public enum ErrorCode
{
    /**
     * 不明エラー
     */
    UNKNOWN_ERROR("Unknown error"),

    /**
     * ユーザの定義したエラー
     */
    USER_SPECIFIC(null),

    /**
     *  例外
     */
    FATAL("Fatal (1)"),

    /**
     *  例外
     */
    FATAL_11("Fatal (11)"),

    /**
     *  例外
     */
    FATAL_12("Fatal (12)"),

    /**
     *  サポートされない操作
     */
    UNSUPPORTED_OPERATION("Unsupported operation"),

    /**
     *  USBサービスが使用できない
     */
    USB_SERVICE_NOT_AVAILABLE("USB Service is not available"),

    /**
     *  デバイスが見つからない
     */
    NO_DEVICE_FOUND("No device was found"),

    /**
     *  デバイスが選択されていない
     */
    NO_DEVICE_SELECTED("No device was selected"),

    /**
     *  デバイスを開けない
     */
    FAILED_OPEN_DEVICE("Failed to open device"),

    /**
     *  USBデータ転送エラー
     */
    USB_TRANSFER_ERROR("USB transfer error"),

    /**
     *  無効なビデオストリームのパケット
     */
    INVALID_VIDEO_STREAM_PACKET("Invalid video stream packet"),

    /**
     *  ショートパケット
     */
    SHORT_PACKET("Short packet"),

    /**
     *  メモリが足りない
     */
    NO_MEMORY("No enough memory"),

    /**
     *  サポートされていないマシン
     */
    UNSUPPORTED_MACHINE("Unsupported machine"),

    /**
     *  処理中止
     */
    STOPPED("Stopped"),

    /**
     *  無効な値
     */
    INVALID_VALUE("Invalid value"),

    /**
     *  ファイルはすでに開かれている
     */
    FILE_ALREADY_OPENED("File is already opened"),

    /**
     *  ファイルが開かれていない
     */
    FILE_NOT_OPENED("File is not opened"),

    /**
     *  無効なフレームサイズ
     */
    INVALID_FRAME_SIZE("Invalid frame size"),

    /**
     *  ドライバーのエラー
     */
    ERROR_IN_DRIVER("Error in driver"),

    /**
     *  無効な操作順序
     */
    INVALID_CALLING_SEQUENCE("Invalid calling sequence"),

    /**
     *  無効な転送タイプ
     */
    INVALID_XFER_TYPE("Invalid transfer type"),

    /**
     *  無効なデバイス
     */
    INVALID_VID_PID("Invalid device"),

    /**
     *  コーデックに問題あり
     */
    CANNOT_USE_CODEC("Cannot use Codec"),

    /**
     *  デコードに失敗
     */
    ERROR_DECODE("Failed to decode"),

    /**
     *  ファイルI/Oエラー
     */
    ERROR_FILEIO("Error at file I/O"),

    /**
     *  無効なデバイス設定
     */
    INVALID_DEVICE_CONFIG("Invalid device configuration"),

    /**
     *  （処理が）中断された
     */
    INTERRUPTED("Interrupted"),

    /**
     *  期間外
     */
    ERROR_OUT_OF_PERIOD1("Out of period"),

    /**
     *  期間外
     */
    ERROR_OUT_OF_PERIOD2("Out of period"),

    /**
     *  サポートされていないデバイス
     */
    UNSUPPORTED_DEVICE("Unsupported device"),

    /**
     *  バッファーサイズが小さすぎる
     */
    TOO_SMALL_BUFFER_SIZE("Too small buffer size"),

    /**
     *  USBディスクリプタを取得できない
     */
    FAILED_GET_USB_DESCRIPTOR("Failed to get descriptors"),

    /**
     *  ストリーミングが始まっている
     */
    STREAMING_STARTED("Streaming started"),

    /**
     *  ストリーミングが始まっていない
     */
    STREAMING_NOT_STARTED("Streaming is not yet started"),

    /**
     *  録音が始まっている
     */
    RECORDING_STARTED("Recording started"),

    /**
     *  エンコードが始まっている
     */
    ENCODING_STARTED("Encoding started"),

    /**
     *  デバイスが切断された
     */
    DEVICE_DISCONNECTED("Device was disconnected"),


    /**
     *  キャプチャが開始されている
     */
    CAPTURING_STARTED("Capturing started"),

    /**
     *  スチル画像キャプチャがサポートされていない
     */
    STILL_IMAGE_CAPTURE_NOT_SUPPORTED("Still Image Capture is not supported"),

    /**
     *  デコードが無効になっている
     */
    DECODING_DISABLED("Decoding is disabled"),

    /**
     *  無効なJPEGフォーマット
     */
    INVALID_JPEG_FORMAT("Invaid jpeg format"),

    /**
     *  録音サイズがオーバーしている
     */
    RECORD_SIZE_OVER("record size over");

    /**
     * Set once by the constructor and not reassigned afterwards; it is null only for
     * USER_SPECIFIC.
     */
    private                     String message;

    /**
     * Runs once per constant when the enum class initializes; the argument is stored as given,
     * with no check for null.
     */
    ErrorCode(String message)
    {
        this.message = message;
    }

    /**
     * Returns the stored message instead of the constant name, so USER_SPECIFIC yields null.
     * UsbException(ErrorCode) passes this value to its superclass as the exception message, which
     * is therefore null for that constant. Being final, no constant can supply its own text.
     */
    @Override
    public final String toString()
    {
        return message;
    }
}
