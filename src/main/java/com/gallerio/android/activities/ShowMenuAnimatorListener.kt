/*
 * Animator listener that overrides nothing, keeping every default no-op callback.
 */
package com.gallerio.android.activities

import android.animation.AnimatorListenerAdapter

class ShowMenuAnimatorListener internal constructor() : AnimatorListenerAdapter()
