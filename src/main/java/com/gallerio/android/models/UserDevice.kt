/*
 * Describes one of a user's devices: its id, description, OS, type and desktop, mobile and tablet
 * flags.
 */
package com.gallerio.android.models

import com.gallerio.android.models.enums.UserDeviceType

class UserDevice(
        var user: User,
        var deviceId: String?,
        var description: String,
        var os: String,
        var type: UserDeviceType,
        var isDesktop: Boolean,
        var isMobile: Boolean,
        var isTablet: Boolean
)
