/*
 * Holds plan-duration labels as mutable string fields with preset defaults.
 */
package com.gallerio.android.models

class TypePlanDuration (
        var MONTH: String = "MONTH",
        var DAY: String = "DAY",
        var INTERMEDIATE: String = "INTERMEDIANTE"
)
