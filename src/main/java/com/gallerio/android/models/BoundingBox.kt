/*
 * Holds an optional list of vertices, null when built without arguments.
 */
package com.gallerio.android.models

class BoundingBox (val vertices : List<Vertice>? = null)
