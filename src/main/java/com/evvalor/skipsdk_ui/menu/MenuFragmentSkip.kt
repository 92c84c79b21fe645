/*
 * Shows the drawer menu layout; after the Profile tap, a listener set through
 * setSkipDrawerListener closes the drawer.
 */
package com.evvalor.skipsdk_ui.menu

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipSDKActivity

/** The drawer's menu. Its Profile entry opens the profile screen and closes the drawer. */
class MenuFragmentSkip : Fragment(R.layout.fragment_menu_skip) {

    private var skipDrawerListener: SkipDrawerListener? = null

    fun setSkipDrawerListener(listener: SkipDrawerListener) {
        skipDrawerListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.profileMenuItem).setOnClickListener {
            (requireActivity() as SkipSDKActivity).navController.navigate(R.id.global_showProfile)
            // Without a listener the drawer is left open.
            skipDrawerListener?.closeDrawer()
        }
    }
}
