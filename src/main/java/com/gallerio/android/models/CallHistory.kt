package com.gallerio.android.models

/**
 * status is CREATED, ACTIVE, FINISHED or REJECTED; logs records the users' actions with dates.
 */
class CallHistory(
    var _id: String? = null,
    var group: Group? = null,
    var status: String? = null,
    var created: String? = null,
    var logs: List<Logs>? = null
)
