/*
 * Names four device kinds; UserDeviceType declares the same four separately.
 */
package com.gallerio.android.models.enums

enum class DeviceType {
    GLASSES, IOS, ANDROID, BROWSER
}
