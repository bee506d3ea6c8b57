/*
 * Lists audio problem codes, each holding a string equal to its constant name.
 */
package com.gallerio.android.models.enums

enum class AudioProblems(private val value: String) {
    AUDIO_INTERRUPTIONS("AUDIO_INTERRUPTIONS"),
    CANT_BE_HEARD("CANT_BE_HEARD"),
    CANT_HEAR("CANT_HEAR"),
    NOISE("NOISE"),
    AUDIO_DELAYED("AUDIO_DELAYED");

    /**
     * A private property gets no generated getter, so this function causes no clash.
     */
    fun getValue(): String {
        return value
    }
}
