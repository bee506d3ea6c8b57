/*
 * Mutable contact record where user is a plain String and joined may be null.
 */
package com.gallerio.android.models

data class ContactAdd(
    var favorite: Boolean = false,
    var invited: String,
    var joined: String? = null,
    var sender: String,
    var user: String,
    var _id: String
)
