/*
 * Gives React Native two native modules, SkipSdk and BlurOverlayModule, each made for the React
 * context it passes in; the package adds no view managers.
 */
package brirarix.zipline.rewards;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the shopping modules with React Native: the host app lists this package in its
 * ReactNativeHost's getPackages().
 */
public class SkipSdkPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Every call makes a new list and new module instances, so each React context gets its
        // own.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SkipSdk(reactContext));
        modules.add(new BlurOverlayModule(reactContext));
        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
