/*
 * Checks the notification permission for page script and requests it when needed. The known state
 * is returned synchronously, while the result of a pending request comes back later under request
 * code 2781.
 */
package cn.calrevel.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

/**
 * 通知权限：Android 13+ 未授权时申请（请求码 2781），
 * 结果由 MainActivity.onRequestPermissionsResult 回传给网页的 window.__coffeeNotifyPermission。
 */
public class CoffeeNotify {

    private final Activity activity;

    public CoffeeNotify(Activity activity) { this.activity = activity; }

    // 已允许通知时返回 true；否则发起申请并返回 false，结果稍后回调网页
    @JavascriptInterface
    public boolean requestPermission() {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so it is reported as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.runOnUiThread(() -> activity.requestPermissions(
            new String[] {Manifest.permission.POST_NOTIFICATIONS}, 2781));
        return false;
    }
}
