/*
 * Small helpers for views, the keyboard, colours, text changes and bold text. Each is a Kotlin
 * extension, and the visibility ones are also plain functions that Java can call by name.
 */
package com.evvalor.skipsdk_ui.helpers

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment

/** VISIBLE. */
fun View.show() {
    visibility = View.VISIBLE
}

/** INVISIBLE: the view keeps its space. */
fun View.hide() {
    visibility = View.INVISIBLE
}

/** GONE: the view gives up its space. */
fun View.remove() {
    visibility = View.GONE
}

@JvmName("showView")
fun show(view: View) = view.show()

@JvmName("hideView")
fun hide(view: View) = view.hide()

@JvmName("removeView")
fun remove(view: View) = view.remove()

fun View.updatePadding(left: Int, top: Int, right: Int, bottom: Int) {
    setPadding(left, top, right, bottom)
}

fun Activity.maybeDismissKeyboard() {
    // With nothing focused there is no window token to hide the keyboard from, so it returns.
    val focused = currentFocus ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(focused.windowToken, 0)
}

fun Fragment.maybeDismissKeyboard() {
    // Does nothing while the fragment is detached from an activity.
    activity?.maybeDismissKeyboard()
}

/**
 * Goes through ContextCompat so it also works on API levels that lack Context.getColor.
 */
fun getColorCompat(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    // Passes the text as a String after every change, including changes made in code.
    doAfterTextChanged { afterTextChanged(it.toString()) }
}

/** The text with a Typeface style (for example Typeface.BOLD = 1) over all of it. */
fun getCustomTextSpannableStringBuilder(text: String?, style: Int = Typeface.BOLD): CharSequence {
    val builder = SpannableStringBuilder(text.orEmpty())
    builder.setSpan(StyleSpan(style), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return builder
}
