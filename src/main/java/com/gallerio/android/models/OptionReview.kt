/*
 * Pairs a description and a value with a checked flag that starts false.
 */
package com.gallerio.android.models

class OptionReview (
        var description: String,
        var value: String,
        var checked: Boolean = false
)
