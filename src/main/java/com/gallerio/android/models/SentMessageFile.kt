/*
 * Holds read-only conversation and file strings with a UserMessage author.
 */
package com.gallerio.android.models

class SentMessageFile(
    val conversation: String,
    val file: String,
    val author: UserMessage
)
