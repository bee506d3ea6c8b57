/*
 * Bundles a call with its caller, callee and accept or cancel flags; every property has a default,
 * so an empty instance is valid.
 */
package com.gallerio.android.models

data class ReceiveCall(
    var call: Call? = null,
    var caller: User? = null,
    var callee: User? = null,
    var accept: Boolean = false,
    var cancel: Boolean = false,
    var deviceId: String? = null,
    var callerGroup: Group? = null
)
