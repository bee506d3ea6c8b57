/*
 * Holds one user's account fields alongside a list of Contact entries, with the role typed by
 * RoleType.
 */
package com.gallerio.android.models

import com.gallerio.android.models.enums.RoleType

/**
 * As a data class, equality and copy cover every field; the last four may be omitted, and
 * visibility then defaults to PUBLIC.
 */
data class MyContacts(
        val _id : String,
        val hasSubscription : Boolean,
        val role : RoleType,
        val isDefeated : Boolean,
        val deleted : Boolean,
        val active : Boolean,
        val uidFirebase : String,
        val fullName : String,
        val email : String,
        val photoURL : String,
        var deviceID : String,
        var contacts: ArrayList<Contact>,
        val _v: Integer,
        var status: String? = null,
        var planDuration: String? = null,
        var company: String? = "",
        var visibility: String? = "PUBLIC"
)
