/*
 * Describes one file entry with its owner, groups, folder, type, size and status flags.
 */
package com.gallerio.android.models

import com.gallerio.android.models.enums.FileType

import java.util.ArrayList

/**
 * Only bundle and preview have defaults (null); fileType, bundle and preview cannot be reassigned
 * after construction.
 */
class WebRtcFileScreen(
    var isPreview: Boolean,
    var user: String,
    var groups: ArrayList<Group>,
    var isAvatar: Boolean,
    var deleted: Boolean,
    var active: Boolean,
    var _id: String,
    var folder: String,
    var name: String,
    var size: Int,
    val fileType: FileType,
    var created: String,
    val bundle: String? = null,
    val preview: String? = null
)
