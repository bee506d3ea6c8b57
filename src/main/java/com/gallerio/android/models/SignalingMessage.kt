/*
 * A generic envelope holding a sender, a nullable addressee and a message of any type T.
 */
package com.gallerio.android.models

class SignalingMessage<T>(
    var sender: User,
    var addressee: User?,
    var message: T
)
