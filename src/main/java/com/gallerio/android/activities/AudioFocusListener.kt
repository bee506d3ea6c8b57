/*
 * Singleton audio-focus listener whose callback takes no action on any change.
 */
package com.gallerio.android.activities

import android.media.AudioManager

internal object AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
    }
}
