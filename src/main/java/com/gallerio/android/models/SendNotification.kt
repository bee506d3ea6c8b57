/*
 * Wraps a single non-null Notification in a mutable property.
 */
package com.gallerio.android.models

class SendNotification(
    var notification: Notification
)
