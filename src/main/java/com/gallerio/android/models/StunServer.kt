/*
 * Holds STUN server settings; every property is nullable and starts null, so callers must check
 * each before use.
 */
package com.gallerio.android.models

class StunServer {
    var _id: String? = null
    var urls: ArrayList<String>? = null
    var username: String? = null
    var credential: String? = null
    var maxRateKbps: String? = null
}
