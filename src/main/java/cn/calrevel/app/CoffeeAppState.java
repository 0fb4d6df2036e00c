package cn.calrevel.app;

/**
 * 应用级「是否在前台」标志：MainActivity 在 onResume/onPause 里维护，CoffeePush 读取。
 * JavaScript 接口的调用来自 WebView 的后台线程，所以用 volatile。
 */
public final class CoffeeAppState {

    private static volatile boolean foreground;

    private CoffeeAppState() {}

    public static void setForeground(boolean value) { foreground = value; }

    public static boolean isForeground() { return foreground; }
}
