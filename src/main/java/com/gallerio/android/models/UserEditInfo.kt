package com.gallerio.android.models

/**
 * Used to represent a user's edittable information.
 */
data class UserEditInfo(
        var fullName: String?,
        var company: String? = "",
        var photoURL: String? = "",
        var visibility: String? = "PUBLIC")
