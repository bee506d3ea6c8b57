/*
 * Pairs an untyped sender value with an untyped user value; both can be reassigned.
 */
package com.gallerio.android.models

data class ContactAddUser(
    var sender: Any,
    var user: Any
)
