// Written by hand in the shape view binding generates from res/layout/fragment_shopper_profile.xml (no Gradle here):
// root and only the views the code uses.
package com.evvalor.skipsdk_ui.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.menu.profile.ProfileHeaderLayout

/**
 * Binding for the shopper profile screen, whose layout root is a ScrollView; all its views are
 * found once, at construction.
 */
class FragmentShopperProfileBinding private constructor(val root: ScrollView) {
    val signedInWithTitleText: TextView = root.findViewById(R.id.signedInWithTitleText)
    val editingProfileLayout: LinearLayout = root.findViewById(R.id.editingProfileLayout)
    val profileHeaderLayout: ProfileHeaderLayout = root.findViewById(R.id.profileHeaderLayout)
    /**
     * The only Button field in this binding.
     */
    val changePhotoButton: Button = root.findViewById(R.id.changePhotoButton)
    val shopperEditProfilePicture: ImageView = root.findViewById(R.id.shopperEditProfilePicture)
    val signOutText: TextView = root.findViewById(R.id.signOutText)
    val changePasswordText: TextView = root.findViewById(R.id.changePasswordText)
    /**
     * Five EditText fields, first name through phone, in the same order as the five TextViews
     * further down.
     */
    val firstNameTextField: EditText = root.findViewById(R.id.firstNameTextField)
    val lastNameTextField: EditText = root.findViewById(R.id.lastNameTextField)
    val birthdayTextField: EditText = root.findViewById(R.id.birthdayTextField)
    val emailTextField: EditText = root.findViewById(R.id.emailTextField)
    val phoneTextField: EditText = root.findViewById(R.id.phoneTextField)
    /**
     * TextViews paired by name with the EditText fields above.
     */
    val firstNameText: TextView = root.findViewById(R.id.firstNameText)
    val lastNameText: TextView = root.findViewById(R.id.lastNameText)
    val birthdayText: TextView = root.findViewById(R.id.birthdayText)
    val emailText: TextView = root.findViewById(R.id.emailText)
    val phoneText: TextView = root.findViewById(R.id.phoneText)
    val shopperProfilePicture: ImageView = root.findViewById(R.id.shopperProfilePicture)
    /**
     * Four groups (Google, email, Facebook and Apple), each with the same four views: a
     * LinearLayout, an ImageView, a status TextView and an arrow ImageView.
     */
    val googleLoggedInLayout: LinearLayout = root.findViewById(R.id.googleLoggedInLayout)
    val googleLoggedIn: ImageView = root.findViewById(R.id.googleLoggedIn)
    val googleConnectionStatusText: TextView = root.findViewById(R.id.googleConnectionStatusText)
    val googleLoggedInArrow: ImageView = root.findViewById(R.id.googleLoggedInArrow)
    val emailLoggedInLayout: LinearLayout = root.findViewById(R.id.emailLoggedInLayout)
    val emailLoggedIn: ImageView = root.findViewById(R.id.emailLoggedIn)
    val emailConnectionStatusText: TextView = root.findViewById(R.id.emailConnectionStatusText)
    val emailLoggedInArrow: ImageView = root.findViewById(R.id.emailLoggedInArrow)
    val facebookLoggedInLayout: LinearLayout = root.findViewById(R.id.facebookLoggedInLayout)
    val facebookLoggedIn: ImageView = root.findViewById(R.id.facebookLoggedIn)
    val facebookConnectionStatusText: TextView = root.findViewById(R.id.facebookConnectionStatusText)
    val facebookLoggedInArrow: ImageView = root.findViewById(R.id.facebookLoggedInArrow)
    val appleLoggedInLayout: LinearLayout = root.findViewById(R.id.appleLoggedInLayout)
    val appleLoggedIn: ImageView = root.findViewById(R.id.appleLoggedIn)
    val appleConnectionStatusText: TextView = root.findViewById(R.id.appleConnectionStatusText)
    val appleLoggedInArrow: ImageView = root.findViewById(R.id.appleLoggedInArrow)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentShopperProfileBinding {
            // Inflated unattached so inflate returns the root itself; the layout's root must be a
            // ScrollView or the cast throws.
            val root = inflater.inflate(R.layout.fragment_shopper_profile, parent, false) as ScrollView
            // Attaches only when asked and when a parent is given.
            if (attachToParent) parent?.addView(root)
            return FragmentShopperProfileBinding(root)
        }
    }
}
