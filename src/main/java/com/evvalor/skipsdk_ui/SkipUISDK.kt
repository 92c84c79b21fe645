/*
 * Single shared entry point for the host app. launchSkip stores the config, signs the user in and
 * starts SkipSDKActivity; setSkipSDKBaseActivity records the open activity, which exitSkip later
 * finishes before reporting skipWillClose through the stored config. Every public action goes
 * through onMainThread, so a call from another thread returns before its work has run.
 */
package com.evvalor.skipsdk_ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.evvalor.skipshopper.SkipSDK.helpers.SkipSDKGooglePayActivityResult
import java.lang.ref.WeakReference
import model.SkipSDKConfig

/**
 * Entry point of the shopping UI for the host app. Calls may come from any thread (React Native
 * calls in on its native-modules thread); the work runs on the main thread.
 */
object SkipUISDK {

    /**
     * Held weakly so this singleton does not keep a destroyed activity in memory; exitSkip clears
     * it.
     */
    private var baseActivity: WeakReference<SkipSDKActivity>? = null

    /** The open SkipSDKActivity, if any. */
    val skipSDKBaseActivity: SkipSDKActivity?
        get() = baseActivity?.get()

    /** Receives the Google Pay result that SkipSDKActivity gets back. */
    var skipSDKGooglePayHandler: ((SkipSDKGooglePayActivityResult) -> Unit)? = null

    fun setSkipSDKBaseActivity(activity: SkipSDKActivity) {
        baseActivity = WeakReference(activity)
    }

    /** Hands the config to the core SDK, signs its user in and opens SkipSDKActivity. */
    fun launchSkip(context: Context, config: SkipSDKConfig) = onMainThread {
        SkipSDKSettings.configure(config)
        SkipSDK.signIn(config.user)
        val intent = Intent(context, SkipSDKActivity::class.java)
        // Android requires a new task when an activity is started from a context that is not an
        // Activity, such as an application or React context.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Closes SkipSDKActivity and tells the host app through the config's callbacks. The SDK's own
     * failure, dismiss and destroy paths pass false; the host app's call (logout) takes the default.
     * Nothing happens when no SkipSDKActivity is open.
     */
    fun exitSkip(userInitiated: Boolean = true) = onMainThread {
        val activity = skipSDKBaseActivity ?: return@onMainThread
        // Cleared before finishing, so a second exitSkip finds nothing and returns without calling
        // skipWillClose again.
        baseActivity = null
        activity.finish()
        SkipSDKSettings.getConfig().callbacks.skipWillClose(userInitiated)
    }

    fun logoutOfSkip() = onMainThread {
        SkipSDK.signOut()
    }

    private fun onMainThread(block: () -> Unit) {
        // Runs inline when already on the main thread, so calls made there finish synchronously;
        // from any other thread the block is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post { block() }
    }
}
