// Stand-in for com.scottymack.circleview.CircleView (no registry serves it): a view that draws a filled
// circle, as large as fits, in the theme's accent colour.
package com.scottymack.circleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val accent = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
        color = accent.getColor(0, 0xFF000000.toInt())
        accent.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
