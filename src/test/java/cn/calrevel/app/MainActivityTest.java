package cn.calrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startRegistersTheSixInterfaces() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        Class<?>[] classes = {CoffeeUpdater.class, CoffeeNotify.class, CoffeePush.class,
            CoffeeScreen.class, CoffeePay.class, CoffeeDownload.class};
        for (Class<?> c : classes) {
            // Each interface is looked up by its simple class name, which also serves as the
            // failure message.
            assertTrue(c.getSimpleName(),
                c.isInstance(shadowOf(webView).getJavascriptInterface(c.getSimpleName())));
        }
    }

    @Test
    public void foregroundFlagFollowsResumeAndPause() {
        assertTrue(CoffeeAppState.isForeground());
        controller.pause();
        assertFalse(CoffeeAppState.isForeground());
    }

    @Test
    public void permissionAnswerReachesThePageOnlyForItsCode() {
        String js = "window.__coffeeNotifyPermission&&window.__coffeeNotifyPermission(";
        // A foreign request code must leave the last evaluated script unchanged; idle() flushes
        // anything that was posted first.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(webView).getLastEvaluatedJavascript());

        activity.onRequestPermissionsResult(2781, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Code 2781 calls the page hook with true or false, guarded so that a page without the
        // hook does nothing.
        assertEquals(js + "true)", shadowOf(webView).getLastEvaluatedJavascript());

        activity.onRequestPermissionsResult(2781, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(js + "false)", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void backKeyFollowsThePageAnswer() {
        activity.onBackPressed();
        // The callback receives the JSON-encoded result: the string "stay" keeps the activity
        // open, while null or "exit" finishes it.
        ValueCallback<String> answer = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("\"stay\"");
        assertFalse(activity.isFinishing());
        answer.onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAnswerFinishes() {
        activity.onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
    }
}
