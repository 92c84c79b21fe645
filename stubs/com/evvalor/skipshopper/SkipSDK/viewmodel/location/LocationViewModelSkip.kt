// Stands in for the core shopping SDK (and its server), which no registry serves: the device location for the screens.
package com.evvalor.skipshopper.SkipSDK.viewmodel.location

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.location.LatLngSkip
import com.evvalor.skipshopper.SkipSDK.location.LocationTrackerSkip
import kotlinx.coroutines.flow.Flow

class LocationViewModelSkip(val locationTracker: LocationTrackerSkip) : ViewModel() {
    val location: Flow<LatLngSkip> = locationTracker.location
    val lastKnownLocation: LatLngSkip? get() = locationTracker.lastKnownLocation()

    fun startTrackingLocation() = locationTracker.startTracking()

    override fun onCleared() = locationTracker.stopTracking()
}
