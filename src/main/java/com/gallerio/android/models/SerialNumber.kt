/*
 * Holds serial and plan strings plus a users value stored as a Float.
 */
package com.gallerio.android.models

class SerialNumber(
    var serial: String,
    var plan: String,
    var users: Float
)
