/*
 * Chooses a density bucket for the device once and caches it. getBucket reads a lazy value that
 * comes from a debug override in CoreConfig or from computeBucket. computeBucket picks a
 * multiplier from release mode, TV mode, screen diagonal and aspect ratio. A scan then returns the
 * first DensityThresholds index whose scaled value exceeds the screen's shorter side.
 */
package rs.lib.mp.system;

import android.content.Context;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.core.CoreConfig;
import rs.core.Platform;
import rs.core.android.AndroidAssertKt;
import rs.core.system.DeviceInfo;
import rs.lib.mp.pixi.DensityThresholds;

/**
 * Picks a density bucket for the device: an index into the array of density thresholds,
 * from 0 to 5.
 */
public final class DensityBucket {
    
    
    public static final DensityBucket INSTANCE = new DensityBucket();
    /**
     * Computed on the first getBucket call and then reused, so later screen changes do not alter
     * it.
     */
    private static final Lazy bucketLazy = LazyKt.lazy(() -> DensityBucket.computeDefaultBucket());

    private DensityBucket() {

    }
    
    /**
     * Returns a bucket depending on device mode, screen diagonal and screen aspect ratio.
     * Screens under 8 inches use a threshold chosen by their aspect ratio.
     */
    private final int computeBucket(Context context) {
        // Checked first, so in release mode the TV and diagonal checks are never reached.
        if (DeviceInfo.INSTANCE.isReleaseMode()) {
            return bucketForThreshold(460.0F);
        }

        if (DeviceInfo.INSTANCE.isTv()) {
            return this.bucketFromMinSide();
        }

        // Screens under 8 inches choose the multiplier by aspect ratio, longer side over shorter;
        // e.g. 1920x1080 gives 1.78, at least 1.5, so 700, while 1024x768 gives 1.33 and 780.
        if (AndroidAssertKt.getScreenDiagonalInches(context) < 8) {
            DeviceInfo d = DeviceInfo.INSTANCE;
            float f;
            if (Math.max(((double) d.getScreenWidth()) / d.getScreenHeight(), ((double) d.getScreenHeight()) / d.getScreenWidth()) < 1.5D) {
                f = 780f;
            } else {
                f = 700f;
            }
            return bucketForThreshold(f);
        }

        return bucketFromMinSide();
    }


    /**
     * Returns the first index whose threshold times the multiplier exceeds the shorter screen
     * side, or 5 when none does.
     */
    private final int bucketForThreshold(float threshold) {

        float minSide = Math.min(DeviceInfo.INSTANCE.getScreenWidth(), DeviceInfo.INSTANCE.getScreenHeight());
        int i = 0;
        for (int l = DensityThresholds.INSTANCE.getThresholds().length; i < l; i++) {
            if ((minSide < (DensityThresholds.INSTANCE.getThresholds()[i] * threshold))) {
                return i;
            }
        }

        return 5;
    }


    /**
     * Same scan as bucketForThreshold with a fixed multiplier of 950.
     */
    private final int bucketFromMinSide() {

        float minSide = Math.min(DeviceInfo.INSTANCE.getScreenWidth(), DeviceInfo.INSTANCE.getScreenHeight());
        int i = 0;
        for (int l = DensityThresholds.INSTANCE.getThresholds().length; i < l; i++) {
            if ((minSide < (DensityThresholds.INSTANCE.getThresholds()[i] * 950f))) {
                return i;
            }
        }

        return 5;
    }

    public static int getBucket() {
        return ((Number)bucketLazy.getValue()).intValue();
    }

    private static final int computeDefaultBucket() {
        // With the override on, CoreConfig.dpi is returned as the bucket, and a value of -1 throws
        // IllegalStateException.
        if (CoreConfig.dpiOverrideEnabled) {
            if (!(CoreConfig.dpi != -1)) {
                throw new IllegalStateException("MpDebug.DPI must be set");
            }
            return CoreConfig.dpi;
        }
        return INSTANCE.computeBucket(Platform.AppContext.getContext());
    }
}
