/*
 * Captures SignalingMessage<WebRtcFile> as a Gson TypeToken, keeping the generic argument
 * available for parsing.
 */
package com.gallerio.android.activities

import com.google.gson.reflect.TypeToken
import com.gallerio.android.models.SignalingMessage
import com.gallerio.android.models.WebRtcFile

class WebRtcFileMessageTypeToken: TypeToken<SignalingMessage<WebRtcFile>>()
