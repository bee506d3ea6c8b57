/*
 * Records how many devices of one DeviceType are included.
 */
package com.gallerio.android.models

import com.gallerio.android.models.enums.DeviceType

class IncludedDevice(
    var device: DeviceType,
    var quantity: Int
)
