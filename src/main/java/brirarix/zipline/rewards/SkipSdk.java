/*
 * Exposes a React Native module named "SkipSdk" that takes shopper details from JavaScript and
 * passes them to SkipLaunchKt to start a session; a second bridge method ends the session through
 * SkipLaunchKt. The module passes itself to the SDK as its callbacks object.
 */
package brirarix.zipline.rewards;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evvalor.skipshopper.SkipSDK.helpers.SkipSDKCallbacks;
import com.evvalor.skipshopper.SkipSDK.helpers.SkipSDKPaymentMethod;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import model.SkipSDKStartCartResponse;

public class SkipSdk extends ReactContextBaseJavaModule implements SkipSDKCallbacks {
    /**
     * Holds the React application context given at construction, which launchSkipSdk passes on as
     * the Context.
     */
    public Context ctx;
    public SkipSdk(ReactApplicationContext context) {
        super(context);
        ctx = context;
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so renaming it breaks those callers.
        return "SkipSdk";
    }

    @Override
    public void startSkipCart(int storeId, @NonNull Function1<? super SkipSDKStartCartResponse, Unit> completion) {
    }

    @Override
    public void skipWillClose(boolean userInitiated) {

    }

    @Override
    public void addNewPaymentMethodCalledFromSkipExperience() {

    }

    @Override
    public void tenderSkipCart(int cartId, @NonNull SkipSDKPaymentMethod skipSDKPaymentMethod, @NonNull String token) {

    }

    @Override
    public void collectRequiredUserInputForPaymentMethod(@NonNull AppCompatActivity appCompatActivity, @NonNull SkipSDKPaymentMethod skipSDKPaymentMethod) {

    }

    @Override
    public void startSupportChat(@NonNull Map<String, ?> info) {

    }


    /**
     * The arguments are forwarded unchanged and in the same order, with this module passed as the
     * callbacks object.
     */
    @ReactMethod
    public void launchSkipSdk(String firstName, String lastName, String mobileNum, String email, Integer storeId, Integer retailerId, String loyaltyId, String programName, String skipLaunchTitle, String skipLaunchDescription, String skipLaunchExplainer, String methodType, String appEnvironment, String skipMode){
        new SkipButton();
        SkipLaunchKt.startSkipExperienceWithShopperDetails(this.ctx,this,firstName,lastName,mobileNum,email,storeId,retailerId,loyaltyId,programName,skipLaunchTitle,skipLaunchDescription,skipLaunchExplainer,methodType,appEnvironment,skipMode);

    }

    /**
     * Takes no arguments and returns nothing to JavaScript, so callers get no sign of whether the
     * logout succeeded.
     */
    @ReactMethod
    public void logoutSkipSdk(){
        new SkipButton();
        SkipLaunchKt.logoutSkip();
    }
}
