/*
 * Moves the view along x by up to 20 px each way: CycleInterpolator(4) runs four sine cycles over
 * the duration.
 */
package com.evvalor.skipsdk_ui.common

import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation

/** Shakes the view sideways a few times; set duration, then start(). */
class ShakeAnimation(private val view: View) : TranslateAnimation(0f, 20f, 0f, 0f) {
    init {
        interpolator = CycleInterpolator(4f)
    }

    override fun start() {
        view.startAnimation(this)
    }
}
