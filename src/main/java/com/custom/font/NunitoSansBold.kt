/*
 * Draws its text in the Nunito Sans font resource with a bold style. When Fonts cannot load that
 * font, the view's current typeface is kept, still made bold.
 */
package com.custom.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.gallerio.android.R

/**
 * TextView in Nunito Sans bold.
 */
class NunitoSansBold : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        setTypeface(Fonts.font(context, R.font.nunito_sans) ?: typeface, Typeface.BOLD)
    }
}
