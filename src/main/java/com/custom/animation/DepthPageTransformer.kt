/*
 * Shrinks and fades ViewPager pages by their offset from the centre. The pager calls transformPage
 * with each page's position, ZOOM routes it to zoomOut, and zoomOut hides pages beyond one page
 * width and scales, shifts and fades the rest.
 */
package com.custom.animation

import android.content.Context
import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

/**
 * Page transition of a ViewPager. ZOOM shrinks and fades the pages as they leave the centre.
 */
class DepthPageTransformer(private val type: TransformType, private val context: Context) : ViewPager.PageTransformer {

    enum class TransformType {
        ZOOM
    }

    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.5f
    }

    override fun transformPage(page: View, position: Float) {
        when (type) {
            TransformType.ZOOM -> zoomOut(page, position)
        }
    }

    private fun zoomOut(page: View, position: Float) {
        if (position < -1 || position > 1) {
            // Off screen
            page.alpha = 0f
            return
        }
        val scale = max(MIN_SCALE, 1 - abs(position))
        val verticalMargin = page.height * (1 - scale) / 2
        val horizontalMargin = page.width * (1 - scale) / 2
        page.translationX = if (position < 0) horizontalMargin - verticalMargin / 2 else -horizontalMargin + verticalMargin / 2
        page.scaleX = scale
        page.scaleY = scale
        // Alpha maps scale 0.85..1 linearly onto 0.5..1. At position 0.1 the scale is 0.9, so
        // alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67. From |position| 0.15 on, alpha stays 0.5.
        page.alpha = MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
    }
}
