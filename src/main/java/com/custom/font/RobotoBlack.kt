/*
 * Sets the platform sans-serif-black family on the view and keeps its current typeface style, or
 * normal when there is none.
 */
package com.custom.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView in Roboto black.
 */
class RobotoBlack : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        setTypeface(Fonts.system("sans-serif-black"), typeface?.style ?: Typeface.NORMAL)
    }
}
