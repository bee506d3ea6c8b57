/*
 * Contact entry whose status, deleted, favorite and mute stay mutable; mute defaults to a fresh
 * Mute().
 */
package com.gallerio.android.models

data class Contact(
    val user: User,
    val invited: String,
    val sender: String,
    val joined: String,
    var status: ContactStatus,
    var deleted: Boolean = false,
    val invitedBy: String? = null,
    var favorite: Boolean = false,
    var mute: Mute? = Mute()
)
