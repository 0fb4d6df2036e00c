/*
 * Base for Robolectric tests: before each test it starts MainActivity through setup() and exposes
 * the controller, the activity and the bridge's WebView to subclasses. The shadow config swaps in
 * a ServiceWorkerController that does nothing. A helper finds the newest DownloadManager request
 * and records its id for later broadcasts.
 */
package cn.calrevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the app does, Capacitor's Bridge really started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    long lastDownloadId;

    @Before
    public void start() {
        // Gives ShadowWebView a current WebView package before the activity is built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives create, start, resume and visible, so each test begins with the activity
        // in the foreground.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** The request of the newest download (ShadowDownloadManager numbers them from a static counter). */
    ShadowDownloadManager.ShadowRequest lastDownload() {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            // Walks every row and keeps the last id, taken as the newest; subclasses reuse
            // lastDownloadId, for example in the completion broadcast.
            while (c.moveToNext()) {
                lastDownloadId = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            }
            return shadowOf(shadowOf(dm).getRequest(lastDownloadId));
        }
    }
}
