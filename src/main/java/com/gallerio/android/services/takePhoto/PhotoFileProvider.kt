package com.gallerio.android.services.takePhoto

import androidx.core.content.FileProvider

/**
 * Shares the camera's photo file under the authority DialogSelectPhoto.cameraIntent names (the package name); a
 * FileProvider class can serve one authority, and FileFragment's "com.gallerio.android.fileprovider" has the other.
 */
class PhotoFileProvider : FileProvider()
