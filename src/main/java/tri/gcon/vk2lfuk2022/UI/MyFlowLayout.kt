/*
 * Arranges the visible children left to right in rows, wrapping to a new row when the next child
 * would pass the width inside the padding. onMeasure measures every child first and then runs the
 * shared flow pass to find how far the rows reach. onLayout runs the same pass with its final
 * width and places each child at the offsets the pass yields, so it relies on the children already
 * being measured.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out left to right in rows, starting a new row when the next child does not fit.
 */
class MyFlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit nothing wraps, and all children share one row.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var width = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) measureChild(child, widthMeasureSpec, heightMeasureSpec)
        }
        // The size is the furthest right and lowest edge any child reaches, padding excluded.
        flow(maxWidth) { child, left, top ->
            width = maxOf(width, left + child.measuredWidth)
            height = maxOf(height, top + child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        flow(r - l - paddingLeft - paddingRight) { child, left, top ->
            child.layout(paddingLeft + left, paddingTop + top, paddingLeft + left + child.measuredWidth, paddingTop + top + child.measuredHeight)
        }
    }

    // Gives each visible child its place inside the padding, wrapping at maxWidth
    private fun flow(maxWidth: Int, place: (View, Int, Int) -> Unit) {
        var left = 0
        var top = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // left > 0 keeps a child wider than maxWidth from opening an empty row first; it takes
            // a row alone. With maxWidth 300 and widths 120, 120, 120, the third would start at
            // 240, and 240 + 120 > 300, so it moves to left 0, top = the tallest child of row one.
            if (left > 0 && left + child.measuredWidth > maxWidth) {
                left = 0
                top += rowHeight
                rowHeight = 0
            }
            place(child, left, top)
            left += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
