/*
 * Pairs base and additional user counts with their I18nString costs; every field is required.
 */
package com.gallerio.android.models

class PricingInfo (

        var baseUsers: Int,
        var baseCost: I18nString,
        var aditionalUsers: Int,
        var aditionalUserCost: I18nString
)
