/*
 * Sets the platform sans-serif family on the view and carries over the style of the typeface it
 * already has, or normal when it has none.
 */
package com.custom.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView in Roboto regular (the platform sans-serif).
 */
class Roboto : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        setTypeface(Fonts.system("sans-serif"), typeface?.style ?: Typeface.NORMAL)
    }
}
