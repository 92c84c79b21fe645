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

/**
 * This instance serves as its own callback object, and launchSkipSdk hands it to the launch call
 * below.
 */
public class SkipSdk extends ReactContextBaseJavaModule implements SkipSDKCallbacks {
    public Context ctx;
    public SkipSdk(ReactApplicationContext context) {
        super(context);
        ctx = context;
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name, so renaming it breaks every caller on
        // that side.
        return "SkipSdk";
    }

    @Override
    public void startSkipCart(int i, @NonNull Function1<? super SkipSDKStartCartResponse, Unit> function1) {
    }

    @Override
    public void skipWillClose(boolean b) {

    }

    @Override
    public void addNewPaymentMethodCalledFromSkipExperience() {

    }

    @Override
    public void tenderSkipCart(int i, @NonNull SkipSDKPaymentMethod skipSDKPaymentMethod, @NonNull String s) {

    }

    @Override
    public void collectRequiredUserInputForPaymentMethod(@NonNull AppCompatActivity appCompatActivity, @NonNull SkipSDKPaymentMethod skipSDKPaymentMethod) {

    }

    @Override
    public void startSupportChat(@NonNull Map<String, ?> map) {

    }


    @ReactMethod
    public void launchSkipSdk(String accessToken, String shopperId, String storeId, String cartId, Integer mobileNumber, Integer displayName, String storeName, String teamId, String variant, String apiVersion, String environment, String tenantId, String shopperLat, String shopperLon){
        new SkipButton();
        // Arguments pass through by position in the order they arrive from JavaScript, so both
        // parameter lists must stay in step.
        SkipLaunchKt.startSkipExperienceWithShopperDetails(this.ctx,this,accessToken,shopperId,storeId,cartId,mobileNumber,displayName,storeName,teamId,variant,apiVersion,environment,tenantId,shopperLat,shopperLon);

    }

    @ReactMethod
    public void logoutSkipSdk(){
        new SkipButton();
        SkipLaunchKt.logoutSkip();
    }
}
