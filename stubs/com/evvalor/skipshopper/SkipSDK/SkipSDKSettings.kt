// Stands in for the core shopping SDK (and its server), which no registry serves: launch configuration and flags.
package com.evvalor.skipshopper.SkipSDK

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.evvalor.skipshopper.SkipSDK.location.LocationTrackerSkip
import com.evvalor.skipshopper.SkipSDK.permissions.PermissionsController
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import model.SkipSDKConfig
import model.SkipSDKLaunchType

object SkipSDKSettings {
    private var config: SkipSDKConfig? = null
    private var sdkApplication = false
    private var rootView: WeakReference<Activity>? = null

    /** Set once the launch routing has run for the open activity. */
    var alreadyLoggedIn = false

    /** Terms acceptance: null until recorded. */
    internal val termsAccepted = MutableStateFlow<Boolean?>(null)

    /** The store list is shown (and a closed sheet returns to it) unless the launch is for one store. */
    val showNearbyStores: Boolean get() = config?.launchType !is SkipSDKLaunchType.store

    /** Stores the launch config; [sdkApplication] = launched through SkipUISDK.launchSkip. */
    fun configure(config: SkipSDKConfig, sdkApplication: Boolean = true) {
        this.config = config
        this.sdkApplication = sdkApplication
    }

    fun isSDKApplication(): Boolean = sdkApplication

    fun getConfig(): SkipSDKConfig = config ?: throw IllegalStateException("SkipSDKSettings.configure was not called")

    /** Also reads the device's last known location, as the SDK's own tracking knows it before the activity's starts. */
    fun setRootView(activity: Activity) {
        rootView = WeakReference(activity)
        if (PermissionsController(activity.applicationContext).hasLocationPermission())
            LocationTrackerSkip.newestKnown(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    }

    /** The host app's version name, read from the package manager of the root view's activity. */
    @Suppress("DEPRECATION")
    internal fun hostAppVersion(): String? =
        rootView?.get()?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName }

    /** Clears the config and flags (tests, exit). */
    fun reset() {
        config = null
        sdkApplication = false
        rootView = null
        alreadyLoggedIn = false
        termsAccepted.value = null
    }
}
