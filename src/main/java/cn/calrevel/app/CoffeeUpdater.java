/*
 * Exposes two methods to page script through the WebView JavaScript bridge: one reports the
 * installed version name, the other downloads an APK with the system DownloadManager and then
 * opens the package installer for it. install records the URL and picks a file name in the app's
 * external Downloads folder. It prompts for the unknown-sources permission where needed, registers
 * a completion receiver and then enqueues the download, storing its id. The receiver runs
 * downloadedFile, looksLikeApk and signedAsThisApp in turn on the finished file, and any failed
 * check or exception falls back to openInBrowser with the URL saved in apkUrl.
 */
package cn.calrevel.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 「系统下载 + 安装」更新器
 *
 * 方案：用系统下载器把传入的 APK 地址下载到应用私有目录 → 触发系统安装
 * （需要的话先引导开「允许安装未知应用」）。
 *
 * 任何一步出问题，降级为“在浏览器里打开下载地址”，用户至少还能手动下载。
 */
public class CoffeeUpdater {

    /**
     * Used for system services, toasts and starting intents; its package name feeds the version
     * lookup, the settings URI, the FileProvider authority and the signature comparison.
     */
    private final Activity activity;
    /**
     * Holds -1 until the first enqueue; each completion broadcast is compared against it, so only
     * the most recent enqueue is acted on.
     */
    private long downloadId = -1;
    private BroadcastReceiver receiver;
    /**
     * Kept so the receiver can reach openInBrowser later; a null URL is stored as empty, which
     * makes openInBrowser do nothing.
     */
    private String apkUrl = "";

    public CoffeeUpdater(Activity activity) { this.activity = activity; }

    /**
     * Returns an empty string instead of throwing if the package lookup fails.
     */
    @JavascriptInterface
    public String getVersion() {
        try {
            return activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public void install(String url, String fileName) {
        // Bridge methods are invoked off the main thread, while the toasts, startActivity and
        // receiver handling here need the UI thread.
        activity.runOnUiThread(() -> {
            apkUrl = url == null ? "" : url;
            try {
                // 1) 准备本地文件名
                String name = (fileName == null || fileName.isEmpty())
                    ? "CalreVel-Android.apk"
                    : fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
                // The sanitized name turns every character other than letters, digits, dot,
                // underscore and hyphen into an underscore, e.g. "v 1.2/app.apk" becomes
                // "v_1.2_app.apk"; a previous copy under that name is deleted first.
                File old = new File(
                    activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
                if (old.exists() && !old.delete()) {
                    // When the old copy cannot be deleted, a millisecond timestamp is inserted
                    // before ".apk", e.g. "app.apk" becomes "app-<millis>.apk".
                    name = name.replace(".apk", "-" + System.currentTimeMillis() + ".apk");
                }

                // 2) Android 8+：先确保有「允许安装未知应用」权限，没有就引导开并明确提示
                boolean canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || activity.getPackageManager().canRequestPackageInstalls();
                // Below Android 8 there is no per-app install permission, so canInstall is true
                // there; a failure to open the settings screen is swallowed.
                if (!canInstall) {
                    Toast.makeText(activity,
                        "请先允许「咖啡小屋」安装应用，下载完回到通知栏点一下即可安装",
                        Toast.LENGTH_LONG).show();
                    try {
                        activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignore) {}
                    // 仍然继续下载，下好后再来触发安装
                }

                // 3) 用系统下载器下载
                DownloadManager.Request req =
                    new DownloadManager.Request(Uri.parse(url));
                req.setTitle("咖啡小屋新版本");
                req.setDescription("正在下载更新，完成后会自动打开安装页");
                req.setMimeType("application/vnd.android.package-archive");
                // Android 13+ 未授予通知权限时，隐藏下载通知
                int notifyVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    notifyVisibility = DownloadManager.Request.VISIBILITY_HIDDEN;
                }
                req.setNotificationVisibility(notifyVisibility);
                // The file goes to the same folder checked above; FileProvider.getUriForFile in
                // the receiver must cover this location, or it throws and that catch falls back to
                // the browser.
                req.setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, name);

                DownloadManager dm =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // Registering before enqueue keeps a fast completion from being missed; since this
                // block and onReceive both run on the main thread, the broadcast cannot be handled
                // before downloadId is assigned.
                listenForFinish();
                downloadId = dm.enqueue(req);
                Toast.makeText(activity, "正在下载新版本…", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Reached for a null URL, one DownloadManager rejects because it is not http or
                // https, or any other setup failure.
                Toast.makeText(activity, "应用内下载失败，改用浏览器下载", Toast.LENGTH_LONG).show();
                openInBrowser();
            }
        });
    }

    private void openInBrowser() {
        try {
            if (apkUrl == null || apkUrl.isEmpty()) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "下载完成，请到浏览器里安装", Toast.LENGTH_LONG).show();
        }
    }

    // 监听下载完成广播，收到就立刻启动安装页
    private void listenForFinish() {
        // Only one listener exists at a time. A new install call replaces the old receiver, and
        // the overwritten downloadId makes any earlier download's completion be ignored.
        // It is registered on the application context, so it outlives a destroyed activity.
        Context app = activity.getApplicationContext();
        if (receiver != null) {
            try { app.unregisterReceiver(receiver); } catch (Exception ignore) {}
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts for any other id return here and leave the receiver
                // registered.
                if (id != downloadId) return;
                try {
                    File file = downloadedFile(id);
                    // The checks short-circuit in order: a successful download with a local path,
                    // then size and header, then package name and signers.
                    if (file == null || !looksLikeApk(file) || !signedAsThisApp(file)) {
                        Toast.makeText(activity, "更新包下载不完整，已改用浏览器下载", Toast.LENGTH_LONG).show();
                        openInBrowser();
                    } else {
                        // The installer gets a content URI with a read grant because it cannot
                        // open this app's external-files path directly.
                        Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider", file);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(install);
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "安装页打不开，已改用浏览器下载", Toast.LENGTH_LONG).show();
                    openInBrowser();
                }
                // Whatever the outcome, the receiver removes itself after handling its download
                // and clears the field, so the next listenForFinish has nothing to unregister.
                try { app.unregisterReceiver(this); } catch (Exception ignore) {}
                receiver = null;
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later require an explicit export flag for runtime receivers; the
            // completion broadcast is sent by the download provider, not by this app.
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns a File only for a row with successful status and a non-empty local URI; a missing
     * row, any other status or any exception yields null.
     */
    private File downloadedFile(long id) {
        DownloadManager dm =
            (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = dm.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) return null;
            String local = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            if (local == null || local.isEmpty()) return null;
            // Only the path part of the local URI is kept as the file location.
            return new File(Uri.parse(local).getPath());
        } catch (Exception e) {
            return null;
        }
    }

    private boolean looksLikeApk(File file) {
        // Files under 4096 bytes fail before any read; a read error also returns false.
        if (file == null || !file.exists() || file.length() < 4096) return false;
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read() == 0x50 && in.read() == 0x4B; // APK 文件头是 ZIP 的 PK
        } catch (Exception e) {
            return false;
        }
    }

    // 更新包必须是本应用的包名，且签名与当前安装的应用一致
    @SuppressWarnings("deprecation")
    private boolean signedAsThisApp(File file) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(
                file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a file it cannot parse as a package, which
            // fails the check too.
            if (archive == null || !activity.getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigners = archive.signatures;
            Signature[] selfSigners = self.signatures;
            if (archiveSigners == null || selfSigners == null
                || archiveSigners.length == 0 || selfSigners.length == 0) return false;
            // Signers are compared as sets, so order and repeats do not matter: archive {A, B}
            // matches installed {B, A}, while an extra or missing signer fails.
            return new HashSet<>(Arrays.asList(archiveSigners))
                .equals(new HashSet<>(Arrays.asList(selfSigners)));
        } catch (Exception e) {
            return false;
        }
    }
}
