/*
 * Error holder; reading either lateinit field before it is assigned throws.
 */
package com.gallerio.android.models

class ErrorMessage {

    lateinit var error: Any
    lateinit var message: String

}
