/*
 * A horizontal row: a title that fills the free width, then the Edit and Save links, of which
 * exactly one is visible, starting with Edit. The owner switches between them with showEditText
 * and showSaveText.
 */
package com.evvalor.skipsdk_ui.menu.profile

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.evvalor.skipsdk_ui.R

/** The profile screen's header: its title, and an Edit or a Save link at the end. */
class ProfileHeaderLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val editText = TextView(context).apply { setText(R.string.skip_ui_edit) }
    private val saveText = TextView(context).apply { setText(R.string.skip_ui_save) }

    init {
        gravity = Gravity.CENTER_VERTICAL
        // Width 0 with weight 1 makes the title take all the space left, pushing the links to the
        // end.
        addView(TextView(context).apply { setText(R.string.skip_ui_profile) }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(editText)
        addView(saveText)
        showEditText()
    }

    fun showEditText() {
        editText.visibility = VISIBLE
        saveText.visibility = GONE
    }

    fun showSaveText() {
        editText.visibility = GONE
        saveText.visibility = VISIBLE
    }

    fun setEditTextClickListener(listener: () -> Unit) {
        // A later call replaces the earlier listener.
        editText.setOnClickListener { listener() }
    }

    fun setSaveTextClickListener(listener: () -> Unit) {
        saveText.setOnClickListener { listener() }
    }
}
