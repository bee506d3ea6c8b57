/*
 * A generic envelope pairing a sender with a file of type T; it has no addressee.
 */
package com.gallerio.android.models

class SignalingMessageFile<T>(
    var sender: User,
    var file: T
)
