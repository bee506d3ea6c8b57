/*
 * Names four answer notification kinds; no data is attached to them.
 */
package com.gallerio.android.models.enums

enum class AnswerNotificationType {
    ACCEPTED, REJECTED, ANDROID, BROWSER
}
