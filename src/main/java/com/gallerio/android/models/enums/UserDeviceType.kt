/*
 * Same four constants as DeviceType, but declared as a separate type.
 */
package com.gallerio.android.models.enums

enum class UserDeviceType {
    GLASSES, IOS, ANDROID, BROWSER
}
