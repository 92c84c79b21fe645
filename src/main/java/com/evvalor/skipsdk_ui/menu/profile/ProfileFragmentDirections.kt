// Written by hand in the shape the Safe Args Kotlin plugin generates from skip_nav_graph (no Gradle here).
package com.evvalor.skipsdk_ui.menu.profile

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.evvalor.skipsdk_ui.R

/**
 * Builds the profile screen's three actions; only the change-password one carries arguments.
 */
class ProfileFragmentDirections private constructor() {
    /**
     * A data class, so directions with equal email and flag compare equal.
     */
    private data class ShowChangePasswordFragmentSkip(
        val email: String?,
        val forgotPassword: Boolean
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showChangePasswordFragmentSkip

        /**
         * The keys must match the destination's argument names; a null email is stored as null.
         */
        override fun getArguments(): Bundle = Bundle().apply {
            putString("email", email)
            putBoolean("forgotPassword", forgotPassword)
        }
    }

    companion object {
        fun showChangePasswordFragmentSkip(email: String?, forgotPassword: Boolean): NavDirections =
            ShowChangePasswordFragmentSkip(email, forgotPassword)

        /**
         * ActionOnlyNavDirections gives the action id with an empty argument bundle.
         */
        fun showSignOutAlert(): NavDirections = ActionOnlyNavDirections(R.id.showSignOutAlert)

        fun showSkipEnvironmentSwitchFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.showSkipEnvironmentSwitchFragment)
    }
}
