/*
 * Holds six role names as mutable strings, each defaulting to its own uppercase name.
 */
package com.gallerio.android.models

class Role(
    var ADMIN: String = "ADMIN",
    var CLIENT: String = "CLIENT",
    var GUEST: String = "GUEST",
    var TECHNICIAN: String = "TECHNICIAN",
    var EXPERT: String = "EXPERT",
    var SUPPORT: String = "SUPPORT"
)
