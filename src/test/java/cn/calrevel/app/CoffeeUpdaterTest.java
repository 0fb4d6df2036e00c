package cn.calrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Tests CoffeeUpdater the way page script reaches it: its version string, how install names and
 * enqueues the APK, and the paths taken without install permission, with a bad URL, or after a
 * finished download. finish() completes a download by writing chosen bytes to the request's
 * destination, marking it successful and broadcasting DOWNLOAD_COMPLETE. It then idles the main
 * looper so the completion handling runs before the test asserts anything.
 */
public class CoffeeUpdaterTest extends AppTest {

    static final String URL = "https://example.com/app.apk";

    /**
     * Fetches the instance the WebView registered as CoffeeUpdater, the same object the page would
     * call.
     */
    CoffeeUpdater updater() { return (CoffeeUpdater) shadowOf(webView).getJavascriptInterface("CoffeeUpdater"); }

    ShadowPackageManager pm() { return shadowOf(activity.getPackageManager()); }

    /** Installs URL, lets the download finish with the given bytes and answers its completion. */
    File finish(byte[] content) throws Exception {
        // With install permission already granted, no settings screen is queued, so only the
        // outcome of completion shows up as a started activity.
        pm().setCanRequestPackageInstalls(true);
        updater().install(URL, "new.apk");
        ShadowDownloadManager.ShadowRequest req = lastDownload();
        File file = new File(req.getDestination().getPath());
        // The shadow download manager writes no file, so the test writes the content at the
        // requested destination itself.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(content); }
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastDownloadId));
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    @Test
    public void versionIsTheManifestVersionName() {
        assertEquals("1.0.0", updater().getVersion());
    }

    @Test
    public void installCleansTheNameAndEnqueuesTheApk() throws Exception {
        pm().setCanRequestPackageInstalls(true);
        // 'coffee hut/2.apk' is cleaned to coffee_hut_2.apk. A stale file with that name in the
        // app's own Downloads directory must be deleted before the request to the same path is
        // enqueued.
        File old = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "coffee_hut_2.apk");
        assertTrue(old.createNewFile());
        updater().install(URL, "coffee hut/2.apk");
        assertFalse(old.exists());
        ShadowDownloadManager.ShadowRequest req = lastDownload();
        assertEquals(Uri.parse(URL), req.getUri());
        assertEquals("application/vnd.android.package-archive", req.getMimeType());
        assertEquals(old.getPath(), req.getDestination().getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installWithoutPermissionOpensSettingsAndStillDownloads() {
        pm().setCanRequestPackageInstalls(false);
        updater().install(URL, "");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:cn.calrevel.app"), settings.getData());
        // Without permission the settings screen opens, but the download still goes ahead, under
        // the default name CalreVel-Android.apk when the name is empty.
        assertTrue(lastDownload().getDestination().getPath().endsWith("/CalreVel-Android.apk"));
    }

    @Test
    public void badUrlOpensTheBrowserAndEmptyUrlNothing() {
        pm().setCanRequestPackageInstalls(true);
        updater().install("ftp://example.com/app.apk", "a.apk");
        // An ftp URL cannot be enqueued, so it is opened in the browser instead; an empty URL
        // starts nothing at all.
        assertEquals(Uri.parse("ftp://example.com/app.apk"), shadowOf(activity).getNextStartedActivity().getData());
        updater().install("", "a.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void badFileFallsBackToTheBrowser() throws Exception {
        // Eight bytes beginning with PK are rejected, and the download URL is then opened in the
        // browser.
        finish("PK short".getBytes());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(URL), browser.getData());
    }

    @Test
    public void goodFileOpensTheInstaller() throws Exception {
        // The archive reports the same package name and signing key as the installed app, and the
        // file is 4096 bytes starting with PK, so every check passes.
        Signature key = new Signature(new byte[] {1, 2, 3});
        pm().getInternalMutablePackageInfo("cn.calrevel.app").signatures = new Signature[] {key};
        byte[] apk = new byte[4096];
        apk[0] = 'P';
        apk[1] = 'K';
        PackageInfo archive = new PackageInfo();
        archive.packageName = "cn.calrevel.app";
        archive.signatures = new Signature[] {key};
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        pm().setPackageArchiveInfo(new File(dir, "new.apk").getAbsolutePath(), archive);
        finish(apk);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installer gets a FileProvider content URI typed as an APK, with read permission
        // granted.
        assertEquals(Uri.parse("content://cn.calrevel.app.fileprovider/downloads/new.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
