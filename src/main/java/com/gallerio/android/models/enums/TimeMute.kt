/*
 * Mute durations plus NONE and UNDEFINED, each valued as its own name.
 */
package com.gallerio.android.models.enums

enum class TimeMute(private val value: String) {
    MIN15("MIN15"), HR1("HR1"), HR8("HR8"), HR24("HR24"), NONE("NONE"), UNDEFINED("UNDEFINED");

    fun getValue(): String = value
}
