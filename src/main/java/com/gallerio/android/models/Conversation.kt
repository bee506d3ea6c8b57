/*
 * Keeps a fixed id and a nullable name, while group, the unread text and the last Message can
 * change later.
 */
package com.gallerio.android.models

class Conversation(val _id: String,
                   val name: String?,
                   var group: Any,
                   var unreadMessages: String? = null,
                   var lastMessage: Message? = null
)
