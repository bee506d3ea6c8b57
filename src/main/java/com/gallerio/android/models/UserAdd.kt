package com.gallerio.android.models

import com.gallerio.android.models.enums.RoleType

/**
 * Represents a user
 */
data class UserAdd(
        val _id: String?,
        val hasSubscription: Boolean,
        val role: RoleType?,
        val isDefeated: Boolean,
        val deleted: Boolean,
        val active: Boolean,
        val uidFirebase: String?,
        var fullName: String?,
        val email: String?,
        val photoURL: String?,
        val _v: Int?,
        var deviceID: String,
        var status: String? = null,
        var planDuration: String? = null,
        var contacts: ArrayList<ContactAdd>
    )
