/*
 * Lets the user drag the topmost child sideways over the children beneath it, then snaps it open
 * or shut. onInterceptTouchEvent claims a gesture once it moves horizontally past the touch slop.
 * onTouchEvent then moves the surface within limits that openDistance derives from the hidden
 * children. On release, settle animates the surface to an end position and reports a changed edge
 * to the callback.
 */
package com.custom.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A row whose last child (the surface) is dragged sideways to uncover the children behind it.
 * Children laid out against the right edge are uncovered by dragging left (edge DRAG_EDGE_RIGHT),
 * those against the left edge by dragging right (DRAG_EDGE_LEFT); a closed row reports 0.
 */
class SwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun interface Callback {
        fun onPositionChanged(mDragEdge: Int)
    }

    companion object {
        const val DRAG_EDGE_NONE = 0
        const val DRAG_EDGE_LEFT = 1
        const val DRAG_EDGE_RIGHT = 2
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var callback: Callback? = null
    private var dragEdge = DRAG_EDGE_NONE
    private var downX = 0f
    private var downY = 0f
    private var startTranslation = 0f
    private var dragging = false

    fun setOnPositionChanged(callback: Callback) {
        this.callback = callback
    }

    /** Width uncovered when the surface is dragged left (> 0) or right (< 0). */
    private fun openDistance(left: Boolean): Float {
        var distance = 0
        for (i in 0 until childCount - 1) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Example: with width 400, a child spanning 300..400 gives 100, so the surface can
            // slide left by up to 100.
            if (left && child.right >= width) distance = maxOf(distance, width - child.left)
            if (!left && child.left <= 0) distance = maxOf(distance, child.right)
        }
        return distance.toFloat()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                // A drag starts only on a mostly horizontal move past the slop with something
                // behind the surface. Vertical gestures are left to the children and ancestors.
                if (childCount > 1 && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
                    startDrag(ev)
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (childCount < 2) return super.onTouchEvent(ev)
        val surface = getChildAt(childCount - 1)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(ev.x - downX) > touchSlop) startDrag(ev)
                if (dragging) {
                    val translation = startTranslation + ev.x - downX
                    // The clamp keeps the surface between fully open left and fully open right. In
                    // the example, dragging left past 100 stays at -100.
                    surface.translationX = translation.coerceIn(-openDistance(true), openDistance(false))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    settle(surface.translationX)
                } else if (ev.actionMasked == MotionEvent.ACTION_UP) {
                    // A touch that never became a drag counts as a click.
                    performClick()
                }
            }
        }
        return true
    }

    private fun startDrag(ev: MotionEvent) {
        dragging = true
        // downX restarts here, so the slop already travelled is not added to the translation.
        // Starting from the current translation lets an open row move on without jumping.
        downX = ev.x
        startTranslation = getChildAt(childCount - 1).translationX
        // Once the drag has begun, ancestors such as a scrolling list can no longer take the
        // gesture away.
        parent?.requestDisallowInterceptTouchEvent(true)
    }

    /** Snaps the surface open when dragged past half of the uncovered width, else closes it. */
    private fun settle(translation: Float) {
        val left = openDistance(true)
        val right = openDistance(false)
        val (target, edge) = when {
            // With 100 uncovered on the right, releasing at -60 opens to -100 and reports
            // DRAG_EDGE_RIGHT. Releasing at -40 returns the surface to 0.
            translation < 0 && left > 0 && -translation > left / 2 -> Pair(-left, DRAG_EDGE_RIGHT)
            translation > 0 && right > 0 && translation > right / 2 -> Pair(right, DRAG_EDGE_LEFT)
            else -> Pair(0f, DRAG_EDGE_NONE)
        }
        getChildAt(childCount - 1).animate().translationX(target).setDuration(200).start()
        // The callback fires only when the settled edge differs from the last one.
        if (edge != dragEdge) {
            dragEdge = edge
            callback?.onPositionChanged(edge)
        }
    }
}
