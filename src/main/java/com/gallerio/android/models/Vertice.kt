package com.gallerio.android.models

/**
 * A corner of a text block's bounding box, in pixels.
 */
class Vertice(val x: Int? = null, val y: Int? = null)
