package com.custom.twilio

import android.content.Context
import android.util.AttributeSet
import tvi.webrtc.SurfaceViewRenderer

/**
 * The local video view while the glasses' camera is in use: the Moverio camera draws its preview
 * into this surface and ViewCapturer publishes what it shows.
 */
class MySurfaceView : SurfaceViewRenderer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
