/*
 * Bundles eight feature name strings, each defaulting to text equal to its own property name.
 */
package com.gallerio.android.models

class Feature(
    var CHAT: String = "CHAT",
    var SHARE_FILES: String = "SHARE_FILES",
    var CREATE_GROUPS: String = "CREATE_GROUPS",
    var ADD_CONTACTS: String = "ADD_CONTACTS",
    var CALL: String = "CALL",
    var DEVICES: String = "DEVICES",
    var CREATE_EVENTS: String = "CREATE_EVENTS",
    var ROOMS: String = "ROOMS"
)
