/*
 * Holds one subscription's users, plan, serial number, start and end strings, feature permissions
 * and pricing; autoRenew and recordVideocall default to false.
 */
package com.gallerio.android.models

import java.util.ArrayList

/**
 * The renovation field holds another Subscription of this same type.
 */
class Subscription(
        val _id: String,
        var users: ArrayList<String>,
        var plan: Plan,
        var serialNumber: SerialNumber,
        var start: String,
        var end: String,
        var features: ArrayList<FeaturePermission>,
        var renovation: Subscription,
        var autoRenew: Boolean = false,
        var isDemo: Boolean,
        var pricingInfo: PricingInfo,
        var recordVideocall: Boolean = false
)
