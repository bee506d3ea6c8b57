/*
 * Pairs a role name with a Float threshold and an I18nString note, none optional.
 */
package com.gallerio.android.models

class RoleThreshold(
    var role: String,
    var threshold: Float,
    var notes: I18nString
)
