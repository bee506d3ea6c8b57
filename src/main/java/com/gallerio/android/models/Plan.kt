/*
 * Combines an I18nString description, an i18nCost cost, FeaturePermission and IncludedDevice lists
 * and a Duration with Boolean flags.
 */
package com.gallerio.android.models

import java.util.ArrayList

/**
 * Every Boolean flag defaults to false and usersByVideoCall defaults to 0; all other parameters
 * must be given.
 */
class Plan (
        var description: I18nString,
        var cost: i18nCost,
        var features: ArrayList<FeaturePermission>,
        var requiresPaymentInfo : Boolean = false,
        var planDuration: Duration,
        var default : Boolean = false,
        var active : Boolean = false,
        var deleted : Boolean = false,
        var autoRenew : Boolean = false,
        var usersByVideoCall : Int = 0,
        var includedDevices: ArrayList<IncludedDevice>
)
