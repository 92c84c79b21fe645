// Stands in for the core shopping SDK (and its server), which no registry serves: permission statuses for the screens.
package com.evvalor.skipshopper.SkipSDK.viewmodel.permissions

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.permissions.PermissionsController
import kotlinx.coroutines.flow.StateFlow
import model.PermissionStatusSkip

class PermissionsViewModelSkip(val permissionsController: PermissionsController) : ViewModel() {
    val locationPermissionStatus: StateFlow<PermissionStatusSkip> = permissionsController.locationPermissionStatus
    val cameraPermissionStatus: StateFlow<PermissionStatusSkip> = permissionsController.cameraPermissionStatus

    fun requestCameraPermission() = permissionsController.requestCameraPermission()

    fun requestLocationPermission() = permissionsController.requestLocationPermission()
}
