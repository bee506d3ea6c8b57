/*
 * Wraps per-language variants of one string, one IndividualString each.
 */
package com.gallerio.android.models

class I18nString(
    var options: ArrayList<IndividualString>
)
