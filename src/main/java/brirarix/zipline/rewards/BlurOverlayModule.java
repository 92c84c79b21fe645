package brirarix.zipline.rewards;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;

import com.facebook.react.bridge.Promise;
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

    /**
     * A Bitmap cannot cross the bridge, and a bridge method returns nothing: the promise gets the
     * capture as Base64 PNG text.
     */
    @ReactMethod
    public void screenShot(Promise promise) {
        Activity currentActivity = getCurrentActivity();
        // Without a foreground activity there is no window to capture, so the caller gets null.
        if (currentActivity != null) {
            // The bridge calls in on its own thread; the views are read on the UI thread.
            currentActivity.runOnUiThread(() -> {
                View screenView = currentActivity.getWindow().getDecorView();
                screenView.setDrawingCacheEnabled(true);
                screenView.buildDrawingCache();
                Bitmap capture = screenView.getDrawingCache();
                Rect frame = new Rect();
                currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                // The top of the visible frame is taken as the status bar height, so that strip is
                // cropped off.
                int statusBarHeight = frame.top;
                // Rows start below that strip and the size is the captured window's, which can be
                // smaller than the display: a 2340-pixel window with top 80 yields 2260 rows from row 80.
                Bitmap snapshot = Bitmap.createBitmap(capture, 0, statusBarHeight, capture.getWidth(), capture.getHeight() - statusBarHeight);
                screenView.destroyDrawingCache();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                snapshot.compress(Bitmap.CompressFormat.PNG, 100, png);
                promise.resolve(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            });
        } else {
            promise.resolve(null);
        }
    }

}
