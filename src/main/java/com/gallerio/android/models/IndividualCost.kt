/*
 * Holds one amount together with its currency string.
 */
package com.gallerio.android.models

class IndividualCost(
    var currency: String,
    var amount: Float
)
