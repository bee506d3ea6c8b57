/*
 * Draws a translucent marker for each pointer in a list: a white ring of radius 22 under a smaller
 * circle of radius 19 in the pointer's own color. Callers replace the whole list with move or drop
 * one entry with removePoint, and both then invalidate the view so onDraw repaints from the
 * current list.
 */
package com.custom.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.gallerio.android.models.WebRtcPointer

class CirclePointer(context: Context, attrs: AttributeSet) : View(context, attrs) {

    var pointers = ArrayList<WebRtcPointer>()

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        for (point in pointers) {
            // outer white ring
            canvas?.drawCircle(
                point.x + 16f,
                point.y + 16f,
                22f,
                Paint().apply {
                    color = Color.parseColor("#ffffff")
                    alpha = 180
                })
            // inner circle in the pointer's color
            canvas?.drawCircle(
                point.x + 16f,
                point.y + 16f,
                19f,
                Paint().apply {
                    // The pointer's color is a string resource id, and its text must be a format
                    // Color.parseColor accepts, such as #rrggbb, or parseColor throws.
                    color = Color.parseColor(context.getString(point!!.color))
                    alpha = 120
                })
        }
    }

    fun move(items: ArrayList<WebRtcPointer>) {
        // The caller's list is kept by reference, so later changes to it appear on the next
        // redraw.
        this.pointers = items
        this.invalidate()
        this.requestLayout()
    }

    fun removePoint(point: WebRtcPointer) {
        // ArrayList.remove matches by equals and removes only the first match.
        this.pointers.remove(point)
        Log.i("onAnnotationEnded", "pointers despues remove -> ${this.pointers.size}")
        this.invalidate()
        this.requestLayout()
        Log.i("onAnnotationEnded", "pointers despues-> ${this.pointers.size}")
        Log.i("onAnnotationEnded", "removePoint despues")
    }

}
