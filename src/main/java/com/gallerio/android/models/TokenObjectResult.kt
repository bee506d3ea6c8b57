/*
 * Pairs a token string with an optional User, null by default.
 */
package com.gallerio.android.models

class TokenObjectResult (
        var token: String,
        var user: User? = null
)
