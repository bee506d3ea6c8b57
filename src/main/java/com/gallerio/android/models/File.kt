/*
 * Describes one stored file with fixed folder, size, owner, FileType and creation text, plus
 * optional bundle, preview, cloudVision and fullTextAnnotation values.
 */
package com.gallerio.android.models

import com.gallerio.android.models.enums.FileType

/**
 * favorite is the only var, so it alone can change after construction; it defaults to false.
 */
class File(val _id: String,
           val folder: String,
           val name: String,
           val size: Int,
           val user: String,
           val fileType: FileType,
           val bundle: String? = null,
           val preview: String? = null,
           val isPreview: Boolean,
           val created: String,
           val cloudVision: List<Any>? = null,
           val fullTextAnnotation: String? = null,
           var favorite: Boolean = false)
