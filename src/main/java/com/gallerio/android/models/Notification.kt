/*
 * Notification record made of a User sender, an addressee string and a TypeNotification type, plus
 * an optional AnswerNotificationType status.
 */
package com.gallerio.android.models

import com.gallerio.android.models.enums.AnswerNotificationType
import com.gallerio.android.models.enums.TypeNotification

/**
 * Only sender, addressee and type are required; every other field defaults to null.
 */
class Notification (
        var _id : String? = null,
        var sender : User,
        var addressee : String,
        var type : TypeNotification,
        var seen : Boolean? = null,
        var status : AnswerNotificationType? = null,
        var date: String? = null,
        var extra : String? = null,
        var message : String? = null
)
