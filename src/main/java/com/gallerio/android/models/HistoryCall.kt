/*
 * Holds an id with its list of call history entries.
 */
package com.gallerio.android.models

class HistoryCall {
    var _id: String? = null
    var calls: ArrayList<CallHistory>? = null
}
