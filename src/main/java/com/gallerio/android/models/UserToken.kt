/*
 * Holds a user's profile and account flags; only email and fullName have no default and must be
 * supplied.
 */
package com.gallerio.android.models

import java.util.ArrayList

class UserToken(
    var isContact: Boolean = false,
    var keysRole: String? = "CLIENT",
    var contacts: ArrayList<String> = arrayListOf(),
    var versionsSeen: ArrayList<String> = arrayListOf(),
    var email: String,
    var gender: String? = null,
    var birthdate: String? = null,
    var fullName: String,
    var _id: String? = null

)
