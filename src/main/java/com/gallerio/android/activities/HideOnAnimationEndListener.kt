/*
 * Sets a view to GONE once the animation it listens to finishes, so the view stops taking layout
 * space.
 */
package com.gallerio.android.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class HideOnAnimationEndListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        view.visibility = View.GONE
    }
}
