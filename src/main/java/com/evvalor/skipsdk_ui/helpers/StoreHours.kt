/*
 * Converts today's Calendar weekday to the ISO number the hours use, then shows the open and close
 * times of the first matching day.
 */
package com.evvalor.skipsdk_ui.helpers

import android.widget.TextView
import com.evvalor.skipsdk_ui.R
import java.util.Calendar
import model.SkipStoreHours

/** Writes today's opening hours (or "closed today") into the TextView. */
fun SkipStoreHours.showOpenHoursForHours(textView: TextView) {
    // Calendar counts Sunday = 1 .. Saturday = 7; the hours use ISO, Monday = 1 .. Sunday = 7.
    val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
    // For example, Sunday: Calendar 1 becomes (1+5)%7+1 = 7, and Monday's 2 becomes 1. When no day
    // matches, the text reads closed today.
    val hours = days.firstOrNull { it.dayOfWeek == today }
    textView.text = if (hours == null) {
        textView.context.getString(R.string.skip_ui_closed_today)
    } else {
        textView.context.getString(R.string.skip_ui_open_today, hours.open, hours.close)
    }
}
