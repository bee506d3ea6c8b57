/*
 * Extends the WebRTC IceCandidate, copying the sdp string into a mutable candidate field.
 */
package com.gallerio.android.models

import tvi.webrtc.IceCandidate

class ICECandidateObject(sdpMid: String, sdpMLineIndex: Int, sdp: String) :
    IceCandidate(sdpMid, sdpMLineIndex, sdp) {
    var candidate: String = sdp
}
