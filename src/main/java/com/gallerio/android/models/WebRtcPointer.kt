package com.gallerio.android.models

/**
 * A remote pointer to draw: position in this device's annotation space, colour as a resource id.
 */
class WebRtcPointer(val x: Float, val y: Float, val color: Int, val sender: User)
