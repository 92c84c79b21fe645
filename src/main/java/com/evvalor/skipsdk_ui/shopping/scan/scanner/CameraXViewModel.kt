/*
 * Supplies CameraX's process-wide camera provider to the UI as LiveData. The provider is requested
 * the first time the property is read, and observers get it once the future completes.
 */
package com.evvalor.skipsdk_ui.shopping.scan.scanner

import android.app.Application
import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ExecutionException

/** Hands out the process's camera provider once CameraX has it; with no usable camera it never does. */
class CameraXViewModel(application: Application) : AndroidViewModel(application) {

    val processCameraProvider: LiveData<ProcessCameraProvider> by lazy {
        val liveData = MutableLiveData<ProcessCameraProvider>()
        val future = ProcessCameraProvider.getInstance(application)
        // The listener runs on the main executor, so the value can be set directly instead of
        // posted. By then the future has completed, so get() returns at once or throws.
        future.addListener({
            try {
                liveData.value = future.get()
            } catch (e: ExecutionException) {
                Log.e("CameraXViewModel", "No camera provider", e)
            }
        }, ContextCompat.getMainExecutor(application))
        liveData
    }
}
