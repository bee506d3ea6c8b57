/*
 * Pairs a language tag with the text for that language.
 */
package com.gallerio.android.models

class IndividualString(
    var lang: String,
    var value: String
)
