package brirarix.zipline.rewards;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BlurOverlayModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public BlurOverlayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "BlurOverlay";
    }

    @ReactMethod
    public Bitmap screenShot() {
        Activity currentActivity = getCurrentActivity();
        // Without a foreground activity there is no window to capture, so the caller gets null.
        if (currentActivity != null) {
            View screenView = currentActivity.getWindow().getDecorView();
            screenView.setDrawingCacheEnabled(true);
            screenView.buildDrawingCache();
            Bitmap b = screenView.getDrawingCache();
            Rect frame = new Rect();
            currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The top of the visible frame is taken as the status bar height, so that strip is
            // cropped off.
            int statusBarHeight = frame.top;
            // Rows start below that strip: a 2340-pixel display with top 80 yields 2260 rows from
            // row 80.
            Bitmap snapshot = Bitmap.createBitmap(b, 0, statusBarHeight, currentActivity.getWindowManager().getDefaultDisplay().getWidth(), currentActivity.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight);
            screenView.destroyDrawingCache();
            return snapshot;
        } else {
            return null;
        }
    }

}
