/*
 * Links a feature string with an I18nString description and RoleThreshold entries.
 */
package com.gallerio.android.models

import java.util.ArrayList

class FeaturePermission(var feature: String, var description: I18nString, var threshold: ArrayList<RoleThreshold>)
