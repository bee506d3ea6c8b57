/*
 * Wraps a list of file entries with a screenshot flag that defaults to true.
 */
package com.gallerio.android.models

import java.util.ArrayList

class WebRtcFiles(
    var files: ArrayList<WebRtcFileScreen>,
    var screenshot: Boolean = true
)
