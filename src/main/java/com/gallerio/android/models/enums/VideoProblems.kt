/*
 * Lists video problem codes, each holding a string equal to its constant name.
 */
package com.gallerio.android.models.enums

enum class VideoProblems(private val value: String) {
    BLURRY_VIDEO("BLURRY_VIDEO"),
    CANT_SEE("CANT_SEE"),
    VIDEO_INTERRUPTED("VIDEO_INTERRUPTED"),
    CANT_BE_SEEN("CANT_BE_SEEN"),
    CAMERA_NOT_WORKING("CAMERA_NOT_WORKING"),
    AUDIO_VIDEO_NOT_SYNCED("AUDIO_VIDEO_NOT_SYNCED");

    /**
     * The private value has no generated getter, so this function compiles without a signature
     * clash.
     */
    fun getValue(): String {
        return value
    }

}
