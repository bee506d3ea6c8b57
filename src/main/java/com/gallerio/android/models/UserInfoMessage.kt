/*
 * Pairs a user's device with whether audio and video are on.
 */
package com.gallerio.android.models

class UserInfoMessage(

        var device: UserDevice,
        var audio: Boolean,
        var video: Boolean
)
