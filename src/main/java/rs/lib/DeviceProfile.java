/*
 * Fills process-wide device facts from a Context: television and small-screen flags, a
 * manufacturer check, watch mode, screen sizes, density and device type. init must run before
 * these static fields are read; until then scale is NaN and the others keep their defaults.
 * setTelevisionMode later switches television mode and sends the new Boolean to listeners on
 * eventBus.
 */
package rs.lib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.view.Display;
import android.view.WindowManager;

import rs.core.CoreConfig;
import rs.core.android.AndroidAssertKt;
import rs.core.event.FunctionSignal;
import rs.core.system.DeviceInfo;

public abstract class DeviceProfile {
    public static FunctionSignal eventBus = new FunctionSignal();
    public static String deviceType = null;
    public static int dpi;
    public static boolean isPhone = true;
    public static boolean isSmallScreen;
    public static boolean isSpecialMode = false;
    public static boolean isTelevision = false;
    public static boolean isXiaomi = false;
    /**
     * Stays NaN until init stores the display density.
     */
    public static float scale = Float.NaN;
    private static Point maxSize;
    private static Point realSize;
    private static int screenHeight;
    private static int screenWidth;
    private static boolean traceEnabled = false;

    public static boolean isNotXiaomi() {
        return !isXiaomi;
    }

    public static void setTelevisionMode(boolean value) {
        // The event fires only on a change compared with DeviceInfo.televisionMode, not with
        // isTelevision.
        boolean isDifferent = DeviceInfo.televisionMode != value;
        // Both fields are stored before firing, so listeners already read the new value.
        DeviceInfo.televisionMode = value;
        isTelevision = value;
        if (isDifferent) {
            eventBus.fire(Boolean.valueOf(value));
        }
    }

    static private void getSizeRange(Display display, Point pt1, Point pt2) {
        display.getCurrentSizeRange(pt1, pt2);
    }

    /**
     * Uses the DeviceInfo size stored by init, not the size range, so it returns 0 before init.
     */
    public static int getMaxDimension() {
        return Math.max(screenWidth, screenHeight);
    }

    public static void init(Context context) {
        boolean hasLeanback = context.getPackageManager().hasSystemFeature("android.software.leanback");
        AppLog.logFormattedTagged("DeviceProfile", "init: hasLeanback=%b, isTelevision=%b", hasLeanback, context.getResources().getBoolean(DeviceResources.televisionResId));
        // True if the platform reports a TV or the leanback feature is present; the resource flag
        // logged above plays no part.
        DeviceInfo.televisionMode = AndroidAssertKt.isTv(context) || hasLeanback;
        // The small-screen resource flag counts only on non-television devices, and isSmallScreen
        // copies this value below.
        DeviceInfo.debugMode = context.getResources().getBoolean(DeviceResources.smallScreenResId) && !DeviceInfo.televisionMode;
        if (traceEnabled) {
            // Runs only with traceEnabled; the second argument is the trace buffer size in bytes.
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DeviceInfo deviceInfo = DeviceInfo.INSTANCE;
        screenWidth = deviceInfo.getScreenWidth();
        screenHeight = deviceInfo.getScreenHeight();
        // Matches "xiaomi" anywhere in the lowercased manufacturer name, so a name such as "Xiaomi
        // Inc" also counts.
        isXiaomi = Build.MANUFACTURER.toLowerCase().indexOf("Xiaomi".toLowerCase()) != -1;
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        isTelevision = DeviceInfo.televisionMode;
        UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        isSpecialMode = modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_WATCH;

        isSmallScreen = DeviceInfo.debugMode;
        context.getResources().getDisplayMetrics();

        // Both points start from the DeviceInfo size and keep it when any screen override is set.
        realSize = new Point(screenWidth, screenHeight);
        maxSize = new Point(screenWidth, screenHeight);

        // Without configured screen size overrides, take the display's current size range
        if (CoreConfig.screenWidthOverride == -1 && CoreConfig.screenHeightOverride == -1) {
            // Overwrites both points: realSize gets the smallest and maxSize the largest width and
            // height the display can take.
            getSizeRange(defaultDisplay, realSize, maxSize);
        }

        scale = DeviceInfo.getDensity();
        dpi = DeviceInfo.getDensityDpi();
        // isPhone takes DeviceInfo.isReleaseMode(), and deviceType follows it: true gives "phone",
        // false gives "tablet".
        deviceType = (isPhone = deviceInfo.isReleaseMode()) ? "phone" : "tablet";

        if (traceEnabled) {
            Debug.stopMethodTracing();
        }
    }

}
