/*
 * Adds its spinner once, at construction; callers only change its visibility.
 */
package com.evvalor.skipsdk_ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * The loading indicator over a screen: a centred spinner that takes the touches meant for the
 * screen below while it shows. It starts gone; the screens show and hide it.
 */
class LoaderSkip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Clickable, so taps land on the loader and are not passed to the views behind it.
        isClickable = true
        visibility = GONE
    }
}
