/*
 * Carries an SDP string with its type and an isMaster flag; none may be null.
 */
package com.gallerio.android.models

class SDPMessage(
    var sdp: String,
    var type: String,
    var isMaster: Boolean
)
