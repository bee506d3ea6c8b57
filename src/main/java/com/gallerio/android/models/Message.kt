/*
 * Chat message in a conversation; deleted is only a constructor parameter, not stored as a
 * property.
 */
package com.gallerio.android.models

import java.util.Date

class Message(
        val conversation: String,
        val text: String,
        val date: Date,
        val author: User? = null,
        deleted: Boolean,
        val _id: String,
        val file: String? = null )
