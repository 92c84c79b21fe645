/*
 * Shows the signed-in shopper's profile, lets the shopper edit first name, last name and photo,
 * and lets them link more sign-in providers. Shopper data comes from three flows, each collected
 * on the view lifecycle. The activity-scoped SkipViewModel's shopper and LoginViewModel's login
 * result both feed bindShopperInformation. The fragment's own ProfileViewModel update status
 * toggles edit mode. The last bound shopper is kept in a field that the change-password link and
 * the hidden environment switch read. When SkipSDKSettings.isSDKApplication() is true, hide() is
 * called on the provider rows and password link; otherwise Google and Facebook sign-in start from
 * those rows, with results coming back through onActivityResult.
 */
package com.evvalor.skipsdk_ui.menu.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.common.LoaderSkip
import com.evvalor.skipsdk_ui.databinding.FragmentShopperProfileBinding
import com.evvalor.skipsdk_ui.helpers.GOOGLE_AUTH_RESPONSE_CODE
import com.evvalor.skipsdk_ui.helpers.convertBitmapToBase64String
import com.evvalor.skipsdk_ui.helpers.facebookCallbackManager
import com.evvalor.skipsdk_ui.helpers.gso
import com.evvalor.skipsdk_ui.helpers.hide
import com.evvalor.skipsdk_ui.helpers.mGoogleSignInClient
import com.evvalor.skipsdk_ui.helpers.navigateSafe
import com.evvalor.skipsdk_ui.helpers.remove
import com.evvalor.skipsdk_ui.helpers.show
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.evvalor.skipshopper.SkipSDK.SkipViewModel
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus
import com.evvalor.skipshopper.SkipSDK.viewmodel.onboarding.LoginViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.profile.ProfileViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import model.GeneralSkipError
import model.NetworkSkipError
import model.SkipShopper
import model.SkipSignInMethod
import model.UpdateShopperProfileRequestBody

class ProfileFragment : Fragment() {

    /**
     * Backing field for the view binding; it is set in onCreateView and cleared in onDestroyView,
     * so the fragment does not keep the view tree after it is torn down.
     */
    private var _binding: FragmentShopperProfileBinding? = null
    /**
     * Non-null accessor over _binding that throws if read before onCreateView or after
     * onDestroyView. For that reason every flow below is collected in
     * viewLifecycleOwner.lifecycleScope, so collection stops with the view.
     */
    private val binding get() = _binding!!
    /**
     * skipViewModel and loginViewModel are activity-scoped, so their state is shared with other
     * fragments of the same activity; profileViewModel belongs to this fragment alone.
     */
    private val skipViewModel: SkipViewModel by activityViewModels()
    private val loginViewModel: LoginViewModel by activityViewModels()
    private val profileViewModel: ProfileViewModel by viewModels()
    /**
     * Last shopper passed to bindShopperInformation. Until the first bind it is null, so the
     * change-password link passes a null email and the environment switch ignores taps.
     */
    private var shopper: SkipShopper? = null
    private var loader: LoaderSkip? = null
    /**
     * The image selected by the Shopper through the ImagePicker, encoded as a Base 64 String.
     */
    private var updateImage: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        _binding = FragmentShopperProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeShopperListener()
        initializeEditText()
        initializeSaveText()
        initializeSignOutText()
        initializeShopperUpdateListener()
        initializeShopperLoginListener()
        initializeChangePhotoButton()
        initializeEnvironmentSwitch()

        // In an SDK application the provider rows, their heading and the password link get hide(),
        // and neither the Google client nor the Facebook callback manager is created. Otherwise
        // both are created before the row click listeners that use them are set.
        if (SkipSDKSettings.isSDKApplication()) {
            binding.signedInWithTitleText.hide()
            binding.emailLoggedInLayout.hide()
            binding.googleLoggedInLayout.hide()
            binding.facebookLoggedInLayout.hide()
            binding.appleLoggedInLayout.hide()
            binding.changePasswordText.hide()
        } else {
            setupGoogleClient()
            setupFacebookCallback()
            initializeSignedInWithButtons()
            initializeChangePasswordText()
            binding.changePasswordText.show()
        }
    }

    private fun initializeShopperUpdateListener() {
        // Reacts to the save status. Loading shows the loader. Success leaves edit mode by
        // removing the editing layout and restoring the header's Edit text. Error opens the shared
        // error alert with the server response and status code under the "error" key.
        profileViewModel.shopperUpdateStatus.onEach {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    loader?.show()
                }
                ResourceStatus.SUCCESS -> {
                    loader?.hide()
                    binding.editingProfileLayout.remove()
                    binding.profileHeaderLayout.showEditText()
                }
                ResourceStatus.ERROR -> {
                    loader?.hide()
                    navigateSafe(
                        this,
                        R.id.showErrorAlert,
                        bundleOf(
                            "error" to NetworkSkipError(
                                "Uh Oh",
                                it.errorResponse!!,
                                it.statusCode!!,
                                getString(R.string.skip_mco_okay)
                            )
                        )
                    )
                }
                else -> Unit
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeShopperLoginListener() {
        // Collects login results, including those from Google or Facebook linking started on this
        // screen. On success the returned shopper is rebound, so newly linked providers show as
        // connected.
        loginViewModel.loginResult.onEach {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    loader?.show()
                }
                ResourceStatus.SUCCESS -> {
                    loader?.hide()
                    // A success without data or without a shopper skips only this emission; the
                    // loader is already hidden and collection continues.
                    val loginResponse = it.data ?: return@onEach
                    val shopper = loginResponse.shopper ?: return@onEach
                    bindShopperInformation(shopper)
                    // shopper service returns success.  Update Shopper screen
                }
                ResourceStatus.ERROR -> {
                    loader?.hide()
                    navigateSafe(
                        this,
                        R.id.showErrorAlert,
                        bundleOf(
                            "error" to NetworkSkipError(
                                "Uh Oh",
                                it.errorResponse!!,
                                it.statusCode!!,
                                getString(R.string.skip_mco_okay)
                            )
                        )
                    )
                }
                else -> Unit
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeChangePhotoButton() {
        binding.changePhotoButton.setOnClickListener {
            // A picked image is shown at once in the edit preview, then re-read from its content
            // URI as a bitmap and kept as Base64 in updateImage until the next save.
            ImagePicker.with(this)
                .compress(100)
                .start { resultCode, data ->
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            val uri = data?.data
                            binding.shopperEditProfilePicture.setImageURI(uri)
                            val bitmap =
                                MediaStore.Images.Media.getBitmap(context?.contentResolver, uri)
                            updateImage = convertBitmapToBase64String(bitmap)
                        }
                        // Picker errors only produce a short toast. A cancelled pick falls to the
                        // empty else branch, so updateImage keeps any earlier pick.
                        ImagePicker.RESULT_ERROR -> {
                            Toast.makeText(context, ImagePicker.getError(data), Toast.LENGTH_SHORT)
                                .show()
                        }
                        else -> {

                        }
                    }
                }
        }
    }

    private fun initializeChangePasswordText() {
        // OR-ing UNDERLINE_TEXT_FLAG keeps the view's existing paint flags and only adds
        // underlining.
        binding.changePasswordText.paintFlags =
            binding.changePasswordText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.changePasswordText.setOnClickListener {
            // Passes the cached shopper's email, which is null if no shopper has been bound yet.
            navigateSafe(
                this,
                ProfileFragmentDirections.showChangePasswordFragmentSkip(
                    shopper?.email,
                    false
                )
            )
        }
    }

    private fun initializeSignOutText() {
        binding.signOutText.paintFlags = binding.signOutText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.signOutText.setOnClickListener {
            navigateSafe(this, ProfileFragmentDirections.showSignOutAlert())
        }
    }

    private fun initializeShopperListener() {
        // Binds each non-null shopper from the shared SkipViewModel; null emissions are ignored,
        // so the previously bound values stay on screen.
        skipViewModel.shopper.onEach { shopper ->
            shopper?.let { bindShopperInformation(it) }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeEditText() {
        // Entering edit mode only shows the editing layout and swaps the header to its Save text.
        // The fields already hold the values copied in bindShopperInformation.
        binding.profileHeaderLayout.setEditTextClickListener {
            binding.editingProfileLayout.show()
            binding.profileHeaderLayout.showSaveText()
        }
    }

    private fun initializeSaveText() {
        binding.profileHeaderLayout.setSaveTextClickListener {
            // Only first name, last name and avatar are sent; the birthday, email and phone fields
            // are filled but not read here. updateImage is null unless a photo was picked, so a
            // save without a new photo sends a null avatar. The outcome arrives through
            // shopperUpdateStatus.
            profileViewModel.updateShopperAccount(
                UpdateShopperProfileRequestBody(
                    avatar = updateImage,
                    firstName = binding.firstNameTextField.text.toString(),
                    lastName = binding.lastNameTextField.text.toString()
                )
            )
        }
    }

    private fun bindShopperInformation(shopper: SkipShopper) {
        // Cached for the password link and the environment switch. Both the read-only texts and
        // the edit fields are filled, so edit mode starts from current values.
        this.shopper = shopper
        binding.firstNameText.text = shopper.firstName
        binding.lastNameText.text = shopper.lastName
        binding.birthdayText.text = shopper.birthdayToDisplay
        binding.emailText.text = shopper.email
        binding.phoneText.text = shopper.phoneNumber

        // The avatar goes into both the header picture and the edit preview. A photo shown in the
        // preview but not yet saved is replaced whenever a shopper is bound again.
        Glide.with(this).load(shopper.avatarUrl).into(binding.shopperProfilePicture)
        Glide.with(this).load(shopper.avatarUrl).into(binding.shopperEditProfilePicture)

        binding.firstNameTextField.setText(shopper.firstName)
        binding.lastNameTextField.setText(shopper.lastName)
        binding.birthdayTextField.setText(shopper.birthdayToDisplay)
        binding.emailTextField.setText(shopper.email)
        binding.phoneTextField.setText(shopper.phoneNumber)

        // The label depends on whether password is among the sign-in methods. For example, a
        // shopper whose only method is google gets the set-a-password text, while one with
        // password gets change-password.
        if (shopper.signinMethods.contains(SkipSignInMethod.password)) {
            binding.changePasswordText.text = getString(R.string.skip_mco_change_password)
        } else {
            binding.changePasswordText.text = getString(R.string.skip_mco_set_a_password)
        }

        bindSignedInWithInfo(shopper)
    }

    private fun bindSignedInWithInfo(shopper: SkipShopper) {
        // Listeners are reset first so every provider row starts clickable. The loop then marks
        // each method the shopper already has with an activated icon, green connected text, a
        // no-op click listener and a hidden arrow. Id and plain variants map to the same row. For
        // example, methods [password, google_id] mark the email and Google rows, while the
        // Facebook row still starts Facebook login on click.
        initializeSignedInWithButtons()
        shopper.signinMethods.forEach {
            when (it) {
                // Google
                SkipSignInMethod.google_id, SkipSignInMethod.google -> {
                    Glide.with(this)
                        .load(R.drawable.google_login_activated)
                        .into(binding.googleLoggedIn)
                    binding.googleConnectionStatusText.text = getString(R.string.skip_mco_connected)
                    // The color is applied only while the fragment has a context; without one the
                    // text still changes but keeps its old color.
                    context?.let { context ->
                        binding.googleConnectionStatusText.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.skip_mco_success_green
                            )
                        )
                    }
                    binding.googleLoggedInLayout.setOnClickListener { }
                    binding.googleLoggedInArrow.hide()
                }
                // Email
                SkipSignInMethod.password -> {
                    Glide.with(this)
                        .load(R.drawable.email_login_activated)
                        .into(binding.emailLoggedIn)
                    binding.emailConnectionStatusText.text = getString(R.string.skip_mco_connected)
                    context?.let { context ->
                        binding.emailConnectionStatusText.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.skip_mco_success_green
                            )
                        )
                    }
                    binding.emailLoggedInLayout.setOnClickListener { }
                    binding.emailLoggedInArrow.hide()
                }
                // Facebook
                SkipSignInMethod.facebook, SkipSignInMethod.facebook_id -> {
                    Glide.with(this)
                        .load(R.drawable.facebook_login_activated)
                        .into(binding.facebookLoggedIn)
                    binding.facebookConnectionStatusText.text =
                        getString(R.string.skip_mco_connected)
                    context?.let { context ->
                        binding.facebookConnectionStatusText.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.skip_mco_success_green
                            )
                        )
                    }
                    binding.facebookLoggedInLayout.setOnClickListener { }
                    binding.facebookLoggedInArrow.hide()
                }
                // Apple
                SkipSignInMethod.apple, SkipSignInMethod.apple_id -> {
                    Glide.with(this)
                        .load(R.drawable.apple_login_activated)
                        .into(binding.appleLoggedIn)
                    binding.appleConnectionStatusText.text = getString(R.string.skip_mco_connected)
                    context?.let { context ->
                        binding.appleConnectionStatusText.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.skip_mco_success_green
                            )
                        )
                    }
                    binding.appleLoggedInLayout.setOnClickListener { }
                    binding.appleLoggedInArrow.hide()
                }
                else -> Unit
            }
        }
    }

    private fun initializeSignedInWithButtons() {
        // Each click registers facebookCallback on the shared callback manager. It then logs out
        // of any current Facebook session before requesting the email and public_profile read
        // permissions, so login starts fresh.
        binding.facebookLoggedInLayout.setOnClickListener {
            LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookCallback)
            LoginManager.getInstance().logOut()
            LoginManager.getInstance()
                .logInWithReadPermissions(this, listOf("email", "public_profile"))
        }
        binding.emailLoggedInLayout.setOnClickListener { }
        binding.googleLoggedInLayout.setOnClickListener {
            startActivityForResult(mGoogleSignInClient?.signInIntent, GOOGLE_AUTH_RESPONSE_CODE)
        }
        binding.appleLoggedInLayout.setOnClickListener { }
    }

    private fun setupGoogleClient() {
        // gso is the shared sign-in options object. The client is built with the hosting activity,
        // so requireActivity throws if the fragment is not attached.
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
    }

    private fun setupFacebookCallback() {
        // A new CallbackManager replaces the shared one each time the view is created; the
        // Facebook row click and onActivityResult both read it.
        facebookCallbackManager = CallbackManager.Factory.create()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result goes to the Facebook callback manager first, which acts on
        // Facebook's own requests; the Google result is then picked out by its request code.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        // Get the tokens from Google if the requestCode was the same as the Google response code
        if (requestCode == GOOGLE_AUTH_RESPONSE_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. Any exception
            // opens the error alert with its message and an empty code. An account without an ID
            // token does nothing.
            val account = completedTask.getResult(ApiException::class.java)
            GlobalScope.launch {
                account.idToken?.let { loginViewModel.loginWithGoogle(it) }
            }
        } catch (e: Exception) {
            navigateSafe(
                this,
                R.id.showErrorAlert,
                bundleOf(
                    "error" to GeneralSkipError(
                        "Uh Oh",
                        e.message.toString(),
                        "",
                        getString(R.string.skip_mco_okay)
                    )
                )
            )
        }
    }

    /**
     * Receives the outcome of the Facebook login started from the Facebook row. A success carrying
     * an access token passes the token string to loginWithFacebook, whose result comes back
     * through loginResult. A success with no result or no token is ignored.
     */
    private val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult?) {
            loginResult?.let {
                it.accessToken?.let { token ->
                    loginViewModel.loginWithFacebook(token.token)
                }
            }
        }

        // A cancelled login only shows a long toast; no state changes.
        override fun onCancel() {
            Toast.makeText(
                context,
                getString(R.string.skip_mco_login_with_facebook_cancelled),
                Toast.LENGTH_LONG
            ).show()
        }

        override fun onError(exception: FacebookException) {
            // this@ProfileFragment is needed because a plain this inside the object would be the
            // callback, not the fragment.
            navigateSafe(
                this@ProfileFragment,
                R.id.showErrorAlert,
                bundleOf(
                    "error" to GeneralSkipError(
                        "Uh Oh",
                        exception.message.toString(),
                        "",
                        getString(R.string.skip_mco_okay)
                    )
                )
            )
        }
    }

    private fun initializeEnvironmentSwitch() {
        // clickCount lives in this closure and is shared by the header click listener and the
        // timer. Each counted tap restarts a 1.5 s timer, and if it finishes before the next tap
        // the count returns to 0. For example, taps 1 s apart reach 7 after 6 s and open the
        // switch, but a 2 s pause after the fourth tap resets the count.
        var clickCount = 0

        // Only the 1 500 ms finish matters; onTick does nothing, so the 1 000 ms interval has no
        // effect.
        val clickCountDownTimer = object : CountDownTimer(1_500, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                /* No Impl Needed */
            }

            override fun onFinish() {
                clickCount = 0
                this.cancel()
            }
        }

        binding.profileHeaderLayout.setOnClickListener {
            // Only a shopper known to be a tester may open the environment switch
            if (shopper?.tester == true) {
                // Taps by non-testers, or before any shopper is bound, leave the count unchanged.
                clickCount++
                if (clickCount == 7) {
                    // The seventh tap opens the switch and resets the count. The timer is then
                    // restarted anyway, and when it ends it only sets the already-zero count to 0
                    // again.
                    showChangeEnvironmentAlert()
                    clickCount = 0
                    clickCountDownTimer.cancel()
                }
                clickCountDownTimer.cancel()
                clickCountDownTimer.start()
            }
        }
    }

    private fun showChangeEnvironmentAlert() {
        navigateSafe(this, ProfileFragmentDirections.showSkipEnvironmentSwitchFragment())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
