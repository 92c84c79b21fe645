/*
 * Creates LocationViewModelSkip with the given tracker whatever class is asked for; the unchecked
 * cast holds only when that class is LocationViewModelSkip or a supertype of it.
 */
package com.evvalor.skipsdk_ui.helpers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evvalor.skipshopper.SkipSDK.location.LocationTrackerSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.location.LocationViewModelSkip

class LocationViewModelFactorySkip(private val locationTracker: LocationTrackerSkip) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LocationViewModelSkip(locationTracker) as T
}
