/*
 * Top-level sign-in state shared across the module: Google options built on demand, one Google
 * client slot and one Facebook callback manager. gso is rebuilt on every read and throws when no
 * SkipSDKActivity is open.
 */
package com.evvalor.skipsdk_ui.helpers

import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipUISDK
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/** Request code of the Google sign-in screen. */
const val GOOGLE_AUTH_RESPONSE_CODE = 9001

/**
 * Google sign-in asking for an id token for the server's client id (R.string.skip_ui_google_server_client_id).
 * Read while the SDK activity is open, whose resources it uses.
 */
val gso: GoogleSignInOptions
    get() = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(SkipUISDK.skipSDKBaseActivity!!.getString(R.string.skip_ui_google_server_client_id))
        .requestEmail()
        .build()

/**
 * Null until a screen creates a client; nothing here sets it.
 */
var mGoogleSignInClient: GoogleSignInClient? = null

/** Set from the start, so onActivityResult can always feed it, even when Facebook sign-in was never set up. */
var facebookCallbackManager: CallbackManager = CallbackManager.Factory.create()
