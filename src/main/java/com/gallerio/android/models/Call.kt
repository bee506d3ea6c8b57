package com.gallerio.android.models

/**
 * A video call; created is ISO-8601 UTC with milliseconds. chat is the call's conversation, to
 * which callers copy the group before passing the call on.
 */
class Call(
    var _id: String? = null,
    var name: String? = null,
    var created: String? = null,
    var group: Group? = null,
    var chat: Conversation? = null,
    var members: ArrayList<User>? = null
)
