/*
 * Holds a nullable list of DetectedLanguage, typed as java.util.List and defaulting to null.
 */
package com.gallerio.android.models

import java.util.List

class PropertyCloud (
       var detectedlanguages: List<DetectedLanguage>? = null
)
