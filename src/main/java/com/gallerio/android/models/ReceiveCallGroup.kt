/*
 * A call record whose callee is a Group rather than a User; every property defaults, so it can
 * start empty.
 */
package com.gallerio.android.models

data class ReceiveCallGroup(
    var call: Call? = null,
    var caller: User? = null,
    var callee: Group? = null,
    var accept: Boolean = false,
    var cancel: Boolean = false,
    var deviceId: String? = null
)
