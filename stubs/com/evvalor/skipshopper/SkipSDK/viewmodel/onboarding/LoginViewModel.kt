// Stands in for the core shopping SDK (and its server), which no registry serves: connecting Google/Facebook sign-in.
package com.evvalor.skipshopper.SkipSDK.viewmodel.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.Resource
import com.evvalor.skipshopper.SkipSDK.helpers.network.events
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import model.LoginResponse
import model.SkipSignInMethod

class LoginViewModel : ViewModel() {
    private val result = events<Resource<LoginResponse>>()
    val loginResult: Flow<Resource<LoginResponse>> = result

    fun loginWithGoogle(idToken: String) = addSignInMethod(idToken, SkipSignInMethod.google)

    fun loginWithFacebook(accessToken: String) = addSignInMethod(accessToken, SkipSignInMethod.facebook)

    /** A stand-in: a non-blank token adds the method to the signed-in shopper (on the main thread). */
    private fun addSignInMethod(token: String, method: SkipSignInMethod) {
        viewModelScope.launch {
            result.tryEmit(Resource.loading())
            val shopper = SkipSDK.getShopper()
            result.tryEmit(
                when {
                    shopper == null -> Resource.error("No shopper is signed in", 401)
                    token.isBlank() -> Resource.error("The ${method.name} sign-in gave no token", 400)
                    else -> {
                        val updated = shopper.copy(signinMethods = (shopper.signinMethods + method).distinct())
                        SkipSDK.shopperChanged(updated)
                        Resource.success(LoginResponse(updated))
                    }
                }
            )
        }
    }
}
