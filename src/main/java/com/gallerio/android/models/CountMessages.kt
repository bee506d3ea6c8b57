/*
 * Mutable id and count pair; count starts at 0 but also accepts null.
 */
package com.gallerio.android.models

class CountMessages {
    var _id: String? = null
    var count: Int? = 0
}
