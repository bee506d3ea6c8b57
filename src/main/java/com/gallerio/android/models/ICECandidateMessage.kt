/*
 * Pairs an ICE candidate with an isMaster flag.
 */
package com.gallerio.android.models

class ICECandidateMessage(
    var candidate: ICECandidateObject,
    var isMaster: Boolean
)
