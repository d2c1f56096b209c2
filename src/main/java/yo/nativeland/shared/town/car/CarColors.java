/*
 * Holds car color palettes, some built by joining smaller ones once at class load.
 */
package yo.nativeland.shared.town.car;

import kotlin.collections.ArraysKt;

public final class CarColors {
    public static final CarColors instance = new CarColors();
    /**
     * Public and mutable; the extended and accent arrays are copies made at class load, so later
     * writes here do not reach them.
     */
    public static final int[] bodyColors = new int[]{9797725, 11931648, 10501950, 45533, 8047326, 16763904, 4893488, 6858327, 7385694, 7563935, 16745472};
    /**
     * Body colors followed by three extra values; accentColors adds two more on top, so it holds
     * every body and extended color.
     */
    private static final int[] extendedBodyColors = ArraysKt.plus(bodyColors, new int[]{4210752, 16777215, 12234122});
    private static final int[] baseColors = new int[]{7745841, 7891026, 9003344, 5733283, 4153220, 4159876, 4353339, 6660951, 4408131};
    /**
     * Stripe and roof arrays both start with all the base colors, then add two and one values
     * respectively.
     */
    private static final int[] stripeColors = ArraysKt.plus(baseColors, new int[]{12369084, 12363916});
    private static final int[] roofColors = ArraysKt.plus(baseColors, new int[]{10955049});
    private static final int[] accentColors = ArraysKt.plus(extendedBodyColors, new int[]{13727899, 7917948});

    private CarColors() {
    }

    /**
     * Each getter returns the shared array itself, so a caller writing into it changes the palette
     * for every user.
     */
    public final int[] getExtendedBodyColors() {
        return extendedBodyColors;
    }

    public final int[] getRoofColors() {
        return roofColors;
    }

    public final int[] getStripeColors() {
        return stripeColors;
    }

    public final int[] getAccentColors() {
        return accentColors;
    }
}
