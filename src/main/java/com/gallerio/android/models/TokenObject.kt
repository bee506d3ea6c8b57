/*
 * Pairs a token string with an optional UserToken, null by default.
 */
package com.gallerio.android.models

class TokenObject (
        var token: String,
        var user: UserToken? = null
)
