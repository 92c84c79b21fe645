// Stands in for the core shopping SDK (and its server), which no registry serves: terms and the minimum app version.
package com.evvalor.skipshopper.SkipSDK.viewmodel.settings

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.evvalor.skipshopper.SkipSDK.helpers.network.Resource
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingsViewModel : ViewModel() {
    /** Terms acceptance: null (unknown) until recorded. */
    val tacAccepted: StateFlow<Boolean?> = SkipSDKSettings.termsAccepted

    fun getTermsAndConditionsAccepted(): Boolean? = SkipSDKSettings.termsAccepted.value

    fun recordTermsAndConditions(accepted: Boolean) {
        SkipSDKSettings.termsAccepted.value = accepted
    }

    private val minVersion = MutableStateFlow<Resource<String>>(Resource.uninitialized())
    /** SUCCESS with the app version, or ERROR 210 when it is older than the data's minimum. */
    val minAppVersionStatus: StateFlow<Resource<String>> = minVersion

    fun checkMinAppVersion() {
        minVersion.value = Resource.loading()
        val minimum = SkipServer.minAppVersion
        val version = SkipSDKSettings.hostAppVersion()
        minVersion.value = when {
            version == null -> Resource.error("The app version is unknown", 400)
            compareVersions(version, minimum) < 0 -> Resource.error("Version $version is older than the minimum $minimum", 210, version)
            else -> Resource.success(version)
        }
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
