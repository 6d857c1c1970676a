/*
 * Keeps one SurfaceView per uid, both in a map and as a child view, and lays the children out row
 * by row in a near-square grid worked out from the child count alone. Measure and layout both
 * split the full size evenly, so cells follow the order views were added, and removing one shifts
 * the rest up.
 */
package com.devlomi.fireapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * The remote participants of a call, each in an equal cell of a grid (one fills the view, two
 * split it, four make a 2x2 grid, ...).
 */
class CallingGridLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    private val userViews = LinkedHashMap<Int, SurfaceView>()

    /** Shows [view] for [uid], in place of a view it had. */
    fun addUserView(uid: Int, view: SurfaceView) {
        // There is nothing to do when this uid already shows this very view here.
        if (userViews[uid] === view && view.parent === this) return
        // Drops the uid's earlier view, then detaches the new view from any other parent, since
        // addView throws for a view that already has one.
        removeUserView(uid)
        (view.parent as? ViewGroup)?.removeView(view)
        userViews[uid] = view
        addView(view)
    }

    fun removeUserView(uid: Int) {
        userViews.remove(uid)?.let { removeView(it) }
    }

    /**
     * Five children give ceil(sqrt 5) = 3 columns and ceil(5 / 3) = 2 rows. With no children, both
     * floors keep the divisors at 1.
     */
    private fun columns(): Int = ceil(sqrt(childCount.toDouble())).toInt().coerceAtLeast(1)

    private fun rows(): Int = ceil(childCount / columns().toDouble()).toInt().coerceAtLeast(1)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val cellWidth = MeasureSpec.makeMeasureSpec(width / columns(), MeasureSpec.EXACTLY)
        val cellHeight = MeasureSpec.makeMeasureSpec(height / rows(), MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(cellWidth, cellHeight)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val columns = columns()
        val cellWidth = (r - l) / columns
        val cellHeight = (b - t) / rows()
        for (i in 0 until childCount) {
            val left = (i % columns) * cellWidth
            val top = (i / columns) * cellHeight
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight)
        }
    }
}
