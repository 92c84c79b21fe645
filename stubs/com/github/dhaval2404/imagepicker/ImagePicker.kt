// Stand-in for com.github.dhaval2404:imagepicker 1.x (ImagePicker.with(fragment).compress(kb).start { resultCode, data -> }),
// which no registry here serves. It starts Android's own image-pick intent (ACTION_GET_CONTENT, image/*) through
// the activity's result registry and hands the result to the callback; with no app to pick from it answers
// RESULT_ERROR and getError tells why. The picked image comes back as it is: compress does not shrink it.
package com.github.dhaval2404.imagepicker

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

class ImagePicker {
    companion object {
        const val RESULT_ERROR = 64
        private const val EXTRA_ERROR = "extra.error"

        fun with(fragment: Fragment) = Builder(fragment)

        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"
    }

    class Builder(private val fragment: Fragment) {
        /** Accepted for the call form (the library's maximum size in KB); see the note at the top. */
        fun compress(maxSize: Int): Builder = this

        fun start(completionHandler: ((resultCode: Int, data: Intent?) -> Unit)? = null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            var launcher: ActivityResultLauncher<Intent>? = null
            launcher = fragment.requireActivity().activityResultRegistry.register(
                "ImagePicker", ActivityResultContracts.StartActivityForResult()
            ) { result ->
                launcher?.unregister()
                completionHandler?.invoke(result.resultCode, result.data)
            }
            try {
                launcher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                launcher.unregister()
                completionHandler?.invoke(RESULT_ERROR, Intent().putExtra(EXTRA_ERROR, e.message))
            }
        }
    }
}
