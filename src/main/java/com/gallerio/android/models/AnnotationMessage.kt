package com.gallerio.android.models

/**
 * A pointer position (x, y) within the sender's annotation area of width by height.
 */
class AnnotationMessage(val width: Float, val height: Float, val x: Float, val y: Float)
