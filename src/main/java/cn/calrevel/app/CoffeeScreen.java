/*
 * Lets page script turn the window's keep-screen-on flag on or off. The change is posted to the UI
 * thread because window flags are changed there, while interface calls come from a WebView thread.
 */
package cn.calrevel.app;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

/**
 * 屏幕常亮开关。
 */
public class CoffeeScreen {

    private final Activity activity;

    public CoffeeScreen(Activity activity) { this.activity = activity; }

    @JavascriptInterface
    public void keepOn(boolean on) {
        activity.runOnUiThread(() -> {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
