/*
 * Robolectric tests for the profile screen of SkipSDKActivity. Each test goes through openProfile,
 * which launches via Shop.launch, opens the drawer and taps the profile item. The tests then click
 * views, feed activity results back and check the nav destination, view visibility and the shopper
 * held by SkipSDK. Every helper reads the field a, so openProfile must run first. tap, header and
 * answer idle the main looper after acting, so navigation and posted work finish before the next
 * assertion.
 */
package brirarix.zipline.rewards

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.PNG
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipSDKActivity
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.facebook.FacebookSdk
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var a: SkipSDKActivity
    /**
     * Unchecked generic cast: asking for the wrong T fails with ClassCastException where the
     * result is used, not here.
     */
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun tap(id: Int) { v<View>(id).performClick(); Shop.idle() }
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun dest() = Shop.destination(a)
    /**
     * Clicks the header child at index child; the tests show index 1 entering edit mode and index
     * 2 saving and leaving it.
     */
    private fun header(child: Int) { v<ViewGroup>(R.id.profileHeaderLayout).getChildAt(child).performClick(); Shop.idle() }
    private fun openProfile(sdkApplication: Boolean = true) {
        a = Shop.launch()
        // Shop.launch has already reset the settings, so this reapplies the current config with
        // only the flag changed; with the default true, the Google row and the change-password
        // link are INVISIBLE.
        SkipSDKSettings.configure(SkipSDKSettings.getConfig(), sdkApplication)
        a.openDrawer(); tap(R.id.profileMenuItem)
        // Guards that navigation really happened, so later failures point at the profile screen
        // itself.
        assertEquals("profileFragment", dest())
    }
    private fun answer(code: Int, data: Intent?) {
        // Takes the intent most recently started for result and returns code and data to the
        // activity's result handling; if the tap started nothing, nextStartedActivityForResult is
        // null and this throws.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, code, data); Shop.idle()
    }
    @After fun close() = getInstrumentation().callActivityOnDestroy(a)

    @Test
    fun profileShowsTheSignedInShopperAndConnectedSignIns() {
        // Names, email and phone match the arguments Shop.launch passes to launchSkipSdk.
        openProfile(sdkApplication = false)
        assertEquals(listOf("Ada", "Lovelace", "March 14, 1990", "ada@example.com", "5550100"),
            listOf(R.id.firstNameText, R.id.lastNameText, R.id.birthdayText, R.id.emailText, R.id.phoneText).map(::text))
        assertEquals("Connected", text(R.id.emailConnectionStatusText))
        // Only checks that the label is not "Connected", so any other status text passes.
        assertTrue(text(R.id.googleConnectionStatusText) != "Connected")
        assertEquals("Change password", text(R.id.changePasswordText))
    }

    @Test
    fun editNamesAndPhotoThenSaveUpdatesTheShopper() {
        openProfile()
        header(1)
        assertEquals(View.VISIBLE, v<View>(R.id.editingProfileLayout).visibility)
        v<EditText>(R.id.firstNameTextField).setText("Augusta")
        tap(R.id.changePhotoButton)
        // A real 4x4 PNG, encoded in memory so the screen's decode through the content resolver
        // succeeds.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(PNG, 100, it) }
        val uri = Uri.parse("content://picker/1")
        // Each read of the uri gets a fresh stream over the same bytes, so repeated opens work.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { png.toByteArray().inputStream() }
        answer(Activity.RESULT_OK, Intent().setData(uri))
        // Saving stores the photo on the shopper as a base64 PNG data URI and hides the edit
        // layout again.
        header(2)
        val shopper = SkipSDK.getShopper()!!
        assertEquals("Augusta Lovelace", "${shopper.firstName} ${shopper.lastName}")
        assertTrue(shopper.avatarUrl!!.startsWith("data:image/png;base64,"))
        assertEquals("Augusta", text(R.id.firstNameText))
        assertEquals(View.GONE, v<View>(R.id.editingProfileLayout).visibility)
    }

    @Test
    fun blankNameShowsTheErrorAlertAndKeepsTheShopper() {
        openProfile()
        // A single space counts as blank: saving opens the error alert and the last name keeps its
        // old value.
        header(1); v<EditText>(R.id.lastNameTextField).setText(" "); header(2)
        assertEquals("errorAlertSkip", dest())
        assertEquals("Lovelace", SkipSDK.getShopper()!!.lastName)
    }

    @Test
    fun changePasswordAndSignOutLinksOpenTheirScreens() {
        openProfile(sdkApplication = false)
        tap(R.id.changePasswordText)
        assertEquals("changePasswordFragmentSkip", dest())
        assertEquals("ada@example.com", a.navController.currentBackStackEntry!!.arguments!!.getString("email"))
        // Back to the profile before testing the second link.
        a.navController.popBackStack(); Shop.idle()
        tap(R.id.signOutText)
        assertEquals("signOutAlertSkip", dest())
    }

    @Test
    fun googleOrFacebookSignInFailureShowsTheErrorAlert() {
        // The Facebook login started by the taps needs an initialized SDK with an app id and a
        // client token.
        FacebookSdk.setApplicationId("1234")
        FacebookSdk.setClientToken("token")
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(getInstrumentation().targetContext)
        openProfile(sdkApplication = false)
        tap(R.id.googleLoggedInLayout)
        // Three outcomes: a cancelled Google sign-in shows the error alert, a Facebook OK with no
        // data shows the error alert, and a cancelled Facebook login only shows a toast.
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("errorAlertSkip", dest())
        a.navController.popBackStack(); Shop.idle()
        tap(R.id.facebookLoggedInLayout)
        answer(Activity.RESULT_OK, null)
        assertEquals("errorAlertSkip", dest())
        a.navController.popBackStack(); Shop.idle()
        tap(R.id.facebookLoggedInLayout)
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("Login with Facebook was cancelled.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sevenQuickHeaderTapsOpenTheEnvironmentSwitch() {
        openProfile()
        // No clock time passes between taps, so all seven land inside the screen's counting
        // window.
        repeat(7) { tap(R.id.profileHeaderLayout) }
        assertEquals("skipEnvironmentSwitchFragment", dest())
    }

    @Test
    fun slowTapsAndAnSdkApplicationHideWhatTheyShould() {
        openProfile()
        assertEquals(View.INVISIBLE, v<View>(R.id.googleLoggedInLayout).visibility)
        assertEquals(View.INVISIBLE, v<View>(R.id.changePasswordText).visibility)
        repeat(6) { tap(R.id.profileHeaderLayout) }
        // Moving the clock 2 s after six taps lets the count lapse, so the seventh tap does not
        // open the switch.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        tap(R.id.profileHeaderLayout)
        assertEquals("profileFragment", dest())
    }
}
