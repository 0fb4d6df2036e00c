/*
 * Turns page messages into system notifications, but only while the shared foreground flag is
 * false. In the foreground, show returns without doing anything. Each posted notification cancels
 * itself when tapped, reopens MainActivity, and gets a fresh id from a static counter, so earlier
 * ones stay visible.
 */
package cn.calrevel.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网页收到的消息：应用在后台时用系统通知展示，在前台时由网页自己展示。
 */
public class CoffeePush {

    private static final String CHANNEL = "coffee_push";
    // 每条通知一个新 id，后来的不会顶掉先前的
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private final Activity activity;

    public CoffeePush(Activity activity) { this.activity = activity; }

    @JavascriptInterface
    public void show(String title, String body) {
        if (CoffeeAppState.isForeground()) return;
        NotificationManager nm =
            (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every message is allowed.
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(activity, CHANNEL);
        } else {
            builder = new Notification.Builder(activity);
        }
        // 点通知回到应用
        Intent open = new Intent(activity, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and UPDATE_CURRENT, all notifications share one PendingIntent for
        // the same MainActivity intent. Android 12 and later require a mutability flag, so
        // FLAG_IMMUTABLE is set.
        PendingIntent tap = PendingIntent.getActivity(activity, 0, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(tap);
        nm.notify(nextId.incrementAndGet(), builder.build());
    }
}
