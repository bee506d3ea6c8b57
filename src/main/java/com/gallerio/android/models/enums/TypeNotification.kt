/*
 * Names seven notification kinds for contact, group-invite and call-save outcomes.
 */
package com.gallerio.android.models.enums

enum class TypeNotification {
    ADD_CONTACT,
    RESPONSE_ADD_CONTACT,
    RESPONSE_DELETE_CONTACT,
    GROUP_INVITE,
    RESPONSE_GROUP_INVITE,
    ERROR_SAVE_CALL,
    SUCCESS_SAVE_CALL
}
