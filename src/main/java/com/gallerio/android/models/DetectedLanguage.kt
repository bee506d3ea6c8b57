/*
 * Immutable pairing of a language code string with a Float confidence.
 */
package com.gallerio.android.models

class DetectedLanguage(val languageCode: String, val confidence: Float)
