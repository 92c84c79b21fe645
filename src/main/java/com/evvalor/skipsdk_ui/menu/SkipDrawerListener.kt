/*
 * Decouples MenuFragmentSkip from the activity class that holds the drawer.
 */
package com.evvalor.skipsdk_ui.menu

/** The activity that holds the drawer, as the menu sees it. */
interface SkipDrawerListener {
    fun closeDrawer()
}
