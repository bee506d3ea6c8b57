package com.epson.moverio.library.usb;

/**
 * UsbException
 *
 *
 */
public final class UsbException     extends Exception
{
    /**
     * エラーコード
     */
    public                      ErrorCode errorCode;

    /**
     *     UsbException（例外）の作成
     * @param code エラーコード
     */
    public                      UsbException(ErrorCode code)
    {
        // The message is the code's text, which is null for USER_SPECIFIC.
        super(code.toString());
        errorCode = code;
    }

    /**
     *     UsbException（例外）の作成
     * @param code エラーコード
     * @param message エラーメッセージ
     */
    public UsbException(ErrorCode code, String message)
    {
        super(message);
        errorCode = code;
    }
    /**
     *     UsbException（例外）の作成
     * @param code エラーコード
     * @param message エラーメッセージ
     * @param cause Causeインスタンス
     */
    public UsbException(ErrorCode code, String message, Throwable cause)
    {
        super(message, cause);
        errorCode = code;
    }

    /**
     *     UsbException（例外）の作成　※　エラーコードを指定しないため、必ずエラーメッセージは必須とする
     * @param message エラーメッセージ
     */
    public UsbException(String message)
    {
        // With no code given, errorCode is USER_SPECIFIC, so the message must carry all the
        // detail.
        super(message);
        errorCode = ErrorCode.USER_SPECIFIC;
    }

    /**
     *     UsbException（例外）の作成
     * @param message エラーメッセージ
     * @param cause Causeインスタンス
     */
    public UsbException(String message, Throwable cause)
    {
        super(message, cause);
        errorCode = ErrorCode.USER_SPECIFIC;
    }
}
