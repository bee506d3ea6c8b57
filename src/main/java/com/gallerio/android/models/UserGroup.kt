/*
 * Records a user's membership in a group: invite and join times, who invited them, a favorite flag
 * and mute settings.
 */
package com.gallerio.android.models

import com.gallerio.android.MyApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Represents a user belonging to a group.
 */
class UserGroup(
        val user: User,
        var invited: String,
        var joined: String?,
        var invitedBy: String,
        var favorite: Boolean?,
        var mute: Mute?) {

    /**
     * Starts a pending invitation: invited is the current UTC time with milliseconds, joined stays
     * null, and invitedBy comes from MyApplication.user, throwing if its _id is null.
     */
    constructor(newUser: User) : this(
            newUser,
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
            null,
            MyApplication.user._id!!,
            false,
            Mute())

}
