// Stands in for the core shopping SDK (and its server), which no registry serves: Android runtime permissions
// (camera, location), checked with ContextCompat and requested through the bound fragment manager.
package com.evvalor.skipshopper.SkipSDK.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.PermissionStatusSkip

class PermissionsController(private val applicationContext: Context) {
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private val camera = MutableStateFlow(statusNow(cameraPermissions))
    private val location = MutableStateFlow(statusNow(locationPermissions))
    val cameraPermissionStatus: StateFlow<PermissionStatusSkip> = camera
    val locationPermissionStatus: StateFlow<PermissionStatusSkip> = location

    private var fragmentManager: FragmentManager? = null

    // Back from the settings app or another screen: the grants may have changed.
    private val resumeObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            refresh(cameraPermissions, camera)
            refresh(locationPermissions, location)
        }
    }

    /** Requests go through [fragmentManager]; statuses are checked again whenever [lifecycle] resumes. */
    fun bind(lifecycle: Lifecycle, fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
        lifecycle.addObserver(resumeObserver)
    }

    fun hasLocationPermission(): Boolean = granted(locationPermissions)

    fun requestCameraPermission() = request(cameraPermissions, camera)

    fun requestLocationPermission() = request(locationPermissions, location)

    private fun granted(permissions: Array<String>) =
        permissions.any { ContextCompat.checkSelfPermission(applicationContext, it) == PackageManager.PERMISSION_GRANTED }

    private fun statusNow(permissions: Array<String>) =
        if (granted(permissions)) PermissionStatusSkip.GRANTED else PermissionStatusSkip.DEFAULT

    private fun refresh(permissions: Array<String>, status: MutableStateFlow<PermissionStatusSkip>) {
        if (granted(permissions)) status.value = PermissionStatusSkip.GRANTED
        else if (status.value == PermissionStatusSkip.GRANTED) status.value = PermissionStatusSkip.DEFAULT
    }

    private fun request(permissions: Array<String>, status: MutableStateFlow<PermissionStatusSkip>) {
        if (granted(permissions)) {
            status.value = PermissionStatusSkip.GRANTED
            return
        }
        val manager = fragmentManager ?: return
        if (manager.isStateSaved) return
        val fragment = manager.findFragmentByTag(PermissionsRequestFragmentSkip.TAG) as? PermissionsRequestFragmentSkip
            ?: PermissionsRequestFragmentSkip().also { manager.beginTransaction().add(it, PermissionsRequestFragmentSkip.TAG).commitNow() }
        fragment.request(permissions) { anyGranted ->
            status.value = when {
                anyGranted -> PermissionStatusSkip.GRANTED
                permissions.any { fragment.shouldShowRequestPermissionRationale(it) } -> PermissionStatusSkip.DENIED
                else -> PermissionStatusSkip.DENIED_ALWAYS
            }
        }
    }
}

/** Headless fragment that asks Android for permissions and reports whether any was granted. */
class PermissionsRequestFragmentSkip : Fragment() {
    private var onResult: ((Boolean) -> Unit)? = null

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val callback = onResult
        onResult = null
        callback?.invoke(results.values.any { it })
    }

    fun request(permissions: Array<String>, onResult: (Boolean) -> Unit) {
        this.onResult = onResult
        launcher.launch(permissions)
    }

    companion object {
        const val TAG = "skipPermissionsRequest"
    }
}
