/*
 * Immutable record holding a block's bounding box, type string and text.
 */
package com.gallerio.android.models

class BlocksCloud (val boundingBox: BoundingBox, val blockType : String, val text : String)
