/*
 * Holds an untyped property, width, height, text and an optional untyped block list.
 */
package com.gallerio.android.models

class CloudVision(val property: Any, val width : Int, val height : Int, val text : String, val blocks : List<Any>? = null )
