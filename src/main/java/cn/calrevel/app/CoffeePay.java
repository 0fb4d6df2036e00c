/*
 * Takes a URL from page script and starts whichever activity resolves it with ACTION_VIEW on the
 * UI thread. It shows a toast when startActivity throws, for example when no installed app handles
 * the scheme.
 */
package cn.calrevel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * 把网页从服务器拿到的支付链接（如 alipays://、weixin://）交给能打开它的支付应用。
 * 支付结果不在这里判断。
 */
public class CoffeePay {

    private final Activity activity;

    public CoffeePay(Activity activity) { this.activity = activity; }

    @JavascriptInterface
    public void open(String url) {
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "没有找到能打开的支付应用", Toast.LENGTH_LONG).show();
            }
        });
    }
}
