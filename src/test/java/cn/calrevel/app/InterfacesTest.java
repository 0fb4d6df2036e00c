/*
 * Tests the JavaScript interfaces by fetching each object from the WebView and calling it
 * directly, as page script would. It checks the platform effects through Robolectric shadows:
 * permission requests, posted notifications, window flags, started activities, toasts and
 * DownloadManager requests.
 */
package cn.calrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The five interfaces, each reached as the WebView holds it. */
public class InterfacesTest extends AppTest {

    /**
     * Returns the object registered with addJavascriptInterface under that name; callers cast it
     * to the class they expect.
     */
    Object page(String name) { return shadowOf(webView).getJavascriptInterface(name); }

    @Test
    public void notifyAsksWith2781OnlyWhenNotGranted() {
        CoffeeNotify notify = (CoffeeNotify) page("CoffeeNotify");
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // When the permission is granted, the answer is true at once and no request is made.
        assertTrue(notify.requestPermission());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // After denial the call returns false and requests code 2781. runOnUiThread runs inline
        // here because the test runs on the main thread.
        shadowOf(activity).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(notify.requestPermission());
        assertEquals(2781, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pushPostsOnlyInBackground() {
        CoffeePush push = (CoffeePush) page("CoffeePush");
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The activity is still resumed after setup, so this first call posts nothing.
        push.show("新消息", "你好");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Pausing clears the foreground flag; the two calls then give two notifications because
        // each gets its own id.
        controller.pause();
        push.show("新消息", "你好");
        push.show("第二条", "再见");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // Picks the message by its title rather than relying on the order of the list.
        Notification n = shadowOf(nm).getAllNotifications().stream()
            .filter(each -> "新消息".equals(each.extras.getString(Notification.EXTRA_TITLE)))
            .findFirst().get();
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals("ic_notify", activity.getResources().getResourceEntryName(R.drawable.ic_notify));
        assertEquals("你好", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The tap intent is read back from the PendingIntent and must target MainActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void screenKeepOnSetsAndClearsTheFlag() {
        CoffeeScreen screen = (CoffeeScreen) page("CoffeeScreen");
        screen.keepOn(true);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        screen.keepOn(false);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void payOpensTheAppForTheLinkOrSaysNoneCan() {
        Application app = activity.getApplication();
        // checkActivities makes startActivity throw when nothing resolves the intent, which is how
        // the no-app path is reached.
        shadowOf(app).checkActivities(true);
        Intent alipay = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?x=1"));
        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new android.content.pm.ActivityInfo();
        payApp.activityInfo.packageName = "com.example.pay";
        payApp.activityInfo.name = "PayActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(alipay, payApp);

        CoffeePay pay = (CoffeePay) page("CoffeePay");
        pay.open("alipays://platformapi/startapp?x=1");
        assertEquals(alipay.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // No app resolves the unknown scheme, so nothing starts and the toast from the catch block
        // is shown.
        pay.open("unknownpay://x");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("没有找到能打开的支付应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadGoesToPublicDownloads() {
        CoffeeDownload download = (CoffeeDownload) page("CoffeeDownload");
        download.download("https://example.com/files/menu.pdf", "菜单.pdf");
        ShadowDownloadManager.ShadowRequest req = lastDownload();
        assertEquals(Uri.parse("https://example.com/files/menu.pdf"), req.getUri());
        // A given name is used as is under the public Downloads directory; an empty name is
        // guessed from the last URL segment.
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        assertEquals(downloads + "/菜单.pdf", req.getDestination().getPath());

        download.download("https://example.com/files/menu.pdf", "");
        assertEquals(downloads + "/menu.pdf", lastDownload().getDestination().getPath());
    }

    @Test
    public void downloadFailureOpensTheBrowser() {
        ((CoffeeDownload) page("CoffeeDownload")).download("ftp://example.com/a.zip", "a.zip");
        // The ftp URL makes the request fail, and the browser fallback carries the same URL.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Uri.parse("ftp://example.com/a.zip"), browser.getData());
    }
}
