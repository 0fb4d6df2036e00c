/*
 * Hosts the Capacitor web app and wires native features into its WebView. onCreate registers six
 * JavaScript interface objects under fixed names, each built with this activity. The activity
 * keeps a shared foreground flag in step with onResume and onPause, forwards the result of one
 * permission request code to a page callback, and lets page script decide whether the back key
 * closes the activity.
 */
package cn.calrevel.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done after super.onCreate, where BridgeActivity builds the bridge and its WebView.
        getBridge().getWebView().addJavascriptInterface(new CoffeeUpdater(this), "CoffeeUpdater");
        getBridge().getWebView().addJavascriptInterface(new CoffeeNotify(this), "CoffeeNotify");
        getBridge().getWebView().addJavascriptInterface(new CoffeePush(this), "CoffeePush");
        getBridge().getWebView().addJavascriptInterface(new CoffeeScreen(this), "CoffeeScreen");
        getBridge().getWebView().addJavascriptInterface(new CoffeePay(this), "CoffeePay");
        getBridge().getWebView().addJavascriptInterface(new CoffeeDownload(this), "CoffeeDownload");
    }

    // 维护「应用是否在前台」标志，以 onResume/onPause 为准。
    @Override
    public void onResume() {
        super.onResume();
        CoffeeAppState.setForeground(true);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so code checking the flag during the pause already sees
        // background.
        CoffeeAppState.setForeground(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass call above.
        if (requestCode != 2781) return;
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) return;
        // The boolean is spliced in as literal text, e.g. "(true)"; the guard skips the call when
        // the page has not defined the callback.
        wv.post(() -> wv.evaluateJavascript(
            "window.__coffeeNotifyPermission&&window.__coffeeNotifyPermission(" + granted + ")", null));
    }

    // 返回键交给网页注册的 window.__coffeeBack() 决定：
    // 返回 'exit'（或函数未注册、执行出错、结果为 null）才结束 Activity，其它值都无视这次返回。
    // 拿不到 WebView 时按系统默认的返回处理。
    @Override
    public void onBackPressed() {
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) { super.onBackPressed(); return; }
        wv.evaluateJavascript(
            "(function(){try{return window.__coffeeBack?window.__coffeeBack():'exit'}catch(e){return 'exit'}})()",
            result -> {
                // evaluateJavascript delivers the value as JSON, so a returned string arrives
                // quoted, e.g. "\"exit\"", hence contains; undefined arrives as "null", and other
                // values return without calling super.
                if (result == null || result.equals("null") || result.contains("exit")) {
                    finish();
                }
            });
    }
}
