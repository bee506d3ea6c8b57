package com.custom.font

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

/**
 * Typefaces of the custom TextViews. Roboto is the platform's sans-serif family; Nunito Sans
 * comes from res/font.
 */
internal object Fonts {
    private val loaded = HashMap<Int, Typeface>()

    fun system(family: String): Typeface = Typeface.create(family, Typeface.NORMAL)

    /**
     * Null when the font cannot be read; the view then keeps its default typeface.
     */
    fun font(context: Context, @FontRes id: Int): Typeface? {
        loaded[id]?.let { return it }
        return try {
            ResourcesCompat.getFont(context, id)?.also { loaded[id] = it }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
