/*
 * Names the four kinds that WebRtcFileScreen.fileType can hold.
 */
package com.gallerio.android.models.enums

enum class FileType {
    IMAGE, VIDEO, MODEL, DOCUMENT
}
