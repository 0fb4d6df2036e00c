/*
 * Page script calls this to download a file. On the UI thread it builds a DownloadManager request,
 * naming the file after the given name or one guessed from the URL, and places it in the public
 * Downloads directory. It then enqueues the request and shows a toast. If any step throws, it
 * shows a failure toast and passes the URL to whatever app handles ACTION_VIEW.
 */
package cn.calrevel.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

/**
 * 用系统下载器把文件下载到公共「下载」目录；出问题就改用浏览器打开地址。
 */
public class CoffeeDownload {

    private final Activity activity;

    public CoffeeDownload(Activity activity) { this.activity = activity; }

    @JavascriptInterface
    public void download(String url, String fileName) {
        // JavaScript interface calls arrive on a WebView thread, so the work and toasts are posted
        // to the UI thread.
        activity.runOnUiThread(() -> {
            try {
                // A null or empty name is guessed from the URL, for example .../files/menu.pdf
                // gives menu.pdf.
                String name = (fileName == null || fileName.isEmpty())
                    ? URLUtil.guessFileName(url, null, null)
                    : fileName;
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.setTitle(name);
                req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                DownloadManager dm =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(req);
                Toast.makeText(activity, "开始下载：" + name, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(activity, "下载失败，改用浏览器打开", Toast.LENGTH_LONG).show();
                try {
                    // With no URL there is nothing to open, so the fallback ends silently;
                    // exceptions from startActivity are swallowed too.
                    if (url == null || url.isEmpty()) return;
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignore) {}
            }
        });
    }
}
