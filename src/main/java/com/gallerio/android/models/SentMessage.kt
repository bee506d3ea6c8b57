/*
 * Holds read-only conversation and text strings with a UserMessage author.
 */
package com.gallerio.android.models

class SentMessage(
    val conversation: String,
    val text: String,
    val author: UserMessage
)
