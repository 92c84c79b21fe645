/*
 * Creates PermissionsViewModelSkip with the given controller for any requested class; the
 * unchecked cast holds only for PermissionsViewModelSkip or a supertype of it.
 */
package com.evvalor.skipsdk_ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evvalor.skipshopper.SkipSDK.permissions.PermissionsController
import com.evvalor.skipshopper.SkipSDK.viewmodel.permissions.PermissionsViewModelSkip

class PermissionsViewModelFactorySkip(private val permissionController: PermissionsController) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PermissionsViewModelSkip(permissionController) as T
}
