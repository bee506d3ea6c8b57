/*
 * Bundles a file with an event name, an untyped payload and an optional user.
 */
package com.gallerio.android.models

class WebRtcFile(var file: File, var event: String, var data: Any, var user: User? = null)
