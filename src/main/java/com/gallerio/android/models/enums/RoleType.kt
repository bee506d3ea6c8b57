/*
 * Names two roles; UserToken.keysRole keeps CLIENT as plain text.
 */
package com.gallerio.android.models.enums

enum class RoleType {
    ADMIN, CLIENT
}
