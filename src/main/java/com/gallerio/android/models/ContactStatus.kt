/*
 * Fixes three status values, with ordinals in declaration order starting at OFFLINE.
 */
package com.gallerio.android.models

enum class ContactStatus {
    OFFLINE,
    ONLINE,
    AWAY
}
