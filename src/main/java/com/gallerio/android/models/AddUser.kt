/*
 * Data class wrapping one ContactAddUser; equality and copy depend on that field alone.
 */
package com.gallerio.android.models

data class AddUser(
    var contact : ContactAddUser,
)
