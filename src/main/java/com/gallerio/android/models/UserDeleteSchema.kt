/*
 * Holds an optional user and an optional delete flag; both start null.
 */
package com.gallerio.android.models

class UserDeleteSchema {
    val user: User? = null

    val delete: Boolean? = null
}
