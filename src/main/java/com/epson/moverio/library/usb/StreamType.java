package com.epson.moverio.library.usb;

/**
 *   ストリームタイプ列挙型
 *
 */
public enum StreamType
{
    /**
     * オーディオストリーム
     */
    AUDIO,
    /**
     * ビデオストリーム
     */
    VIDEO
}
