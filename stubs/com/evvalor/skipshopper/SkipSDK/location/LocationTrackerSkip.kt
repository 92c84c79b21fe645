// Stands in for the core shopping SDK (and its server), which no registry serves: device location from Android's LocationManager.
package com.evvalor.skipshopper.SkipSDK.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.permissions.PermissionsController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

data class LatLngSkip(val latitude: Double, val longitude: Double)

/** Follows the device location once location permission is granted. */
class LocationTrackerSkip(val permissionsController: PermissionsController) {
    private var locationManager: LocationManager? = null
    private var tracking = false
    private val fix = MutableStateFlow<LatLngSkip?>(null)
    val location: Flow<LatLngSkip> = fix.filterNotNull()

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = update(location)
    }

    /** Takes the activity's LocationManager; permission requests go through [fragmentManager]. */
    fun bind(lifecycle: Lifecycle, activity: FragmentActivity, fragmentManager: FragmentManager) {
        locationManager = activity.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        permissionsController.bind(lifecycle, fragmentManager)
    }

    /** Starts location updates (GPS and network) if permission is granted and they are not running yet. */
    @SuppressLint("MissingPermission")
    fun startTracking() {
        val manager = locationManager ?: return
        if (tracking || !permissionsController.hasLocationPermission()) return
        tracking = true
        providers(manager).forEach { manager.requestLocationUpdates(it, 10_000L, 10f, listener, Looper.getMainLooper()) }
        lastKnownLocation()?.let { fix.value = it }
    }

    fun stopTracking() {
        locationManager?.removeUpdates(listener)
        tracking = false
    }

    /** The latest fix, else the newest last-known location of the providers. */
    @SuppressLint("MissingPermission")
    fun lastKnownLocation(): LatLngSkip? {
        fix.value?.let { return it }
        val manager = locationManager ?: return null
        if (!permissionsController.hasLocationPermission()) return null
        return newestKnown(manager)
    }

    private fun update(location: Location) {
        val latLng = LatLngSkip(location.latitude, location.longitude)
        SkipSDK.lastLocation = latLng
        fix.value = latLng
    }

    companion object {
        /** The newest last-known location of the providers, kept as SkipSDK.lastLocation; location permission must be granted. */
        @SuppressLint("MissingPermission")
        internal fun newestKnown(manager: LocationManager): LatLngSkip? =
            providers(manager).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
                ?.let { LatLngSkip(it.latitude, it.longitude) }?.also { SkipSDK.lastLocation = it }

        private fun providers(manager: LocationManager) =
            manager.allProviders.filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
    }
}
