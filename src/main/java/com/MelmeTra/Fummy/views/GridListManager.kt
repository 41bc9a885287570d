/*
 * Sets a grid layout manager's column count from a fixed column width instead of a fixed span
 * count. The width is settled at construction, using 48dp when the requested width is zero or
 * negative. At the first layout pass with a nonzero size, the padded space is divided by that
 * width and the span count is set once.
 */
package com.MelmeTra.Fummy.views

import android.content.Context
import android.util.TypedValue
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

class GridListManager(context: Context, requestedColumnWidth: Int) : GridLayoutManager(context, 1) {
    private var columnWidth = 0
    private var needsSpanUpdate = true

    init {
        var width = requestedColumnWidth
        // A width of zero or less falls back to 48dp in pixels; the toInt call truncates any
        // fraction.
        if (width <= 0) {
            width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.resources.displayMetrics).toInt()
        }
        if (width > 0 && width != columnWidth) {
            columnWidth = width
            needsSpanUpdate = true
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        val w = width
        val h = height
        // Fit as many columns of the requested width as the padded space allows
        if (needsSpanUpdate && columnWidth > 0 && w > 0 && h > 0) {
            val available = if (orientation == VERTICAL) w - paddingRight - paddingLeft else h - paddingTop - paddingBottom
            // Integer division floors the result: 1080 pixels of room at a width of 144 gives 7
            // columns, and room narrower than one column still gives 1.
            val columns = max(1, available / columnWidth)
            spanCount = columns
            needsSpanUpdate = false
        }
        super.onLayoutChildren(recycler, state)
    }
}
