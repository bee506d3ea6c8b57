/*
 * Wraps a list of IndividualCost options in a single object.
 */
package com.gallerio.android.models

import java.util.ArrayList

class i18nCost(
    var options: ArrayList<IndividualCost>
)
