/*
 * Keeps per-item color palettes for people, plus a single skin color and hair color. Each getter
 * hands back the shared array itself, so writing into it changes the palette for every later
 * caller. Duplicated entries act as weights under a uniform index pick.
 */
package yo.nativeland.shared.town.man;

public final class ManPalettes {
    public static final ManPalettes instance = new ManPalettes();
    /**
     * Static and not final, so the value can change at runtime. Only skinColor has a getter;
     * hairColor is read nowhere in this class.
     */
    private static int skinColor = 14525536;
    private static int hairColor = 13356227;
    /**
     * 26 entries: the first color appears 7 times, the next 6 and the third 5, so a uniform pick
     * returns the first one with odds 7/26.
     */
    private static final int[] dayColors = new int[]{2827292, 2827292, 2827292, 2827292, 2827292, 2827292, 2827292, 15130045, 15130045, 15130045, 15130045, 15130045, 15130045, 8676141, 8676141, 8676141, 8676141, 8676141, 13356227, 13356227, 11448231, 8142080, 11103281, 11103281, 15501368, 15501368};
    /**
     * Starts with 3158064 four times of 11; coatColors repeats this sequence and inserts two more
     * values, giving 13 entries.
     */
    private static final int[] nightColors = new int[]{3158064, 3158064, 3158064, 3158064, 5592405, 5592405, 8947848, 8947848, 7626040, 9925950, 11379086};
    /**
     * The first dress color fills 4 of 15 slots.
     */
    private static final int[] dressColors = new int[]{15658734, 15658734, 15658734, 15658734, 5263440, 8487040, 7362883, 5211980, 7048775, 3096176, 4417954, 9570832, 12887407, 14996321, 13863510};
    private static final int[] hatColors = new int[]{15658734, 3691614, 4607323, 8487554, 4276545, 7296072};
    private static final int[] coatColors = new int[]{3158064, 3158064, 3158064, 3158064, 5592405, 5592405, 8947848, 8947848, 4345922, 4808058, 7626040, 9925950, 11379086};
    private static final int[] bagColors = new int[]{16777215, 11379086};
    private static final int[] scarfColors = new int[]{3158064, 16005433};
    /**
     * Same five values as shoesColors, held in a separate array, so writing into one leaves the
     * other unchanged.
     */
    private static final int[] glassesColors = new int[]{14737632, 5263440, 13863510, 3887496, 5205070};
    private static final int[] bootColors = new int[]{5592405, 5592405, 5592405, 5592405, 7754272, 3818068, 4412513, 5465202};
    /**
     * 8 entries: 1052688 twice, 15658734 four times and 14007441 twice, giving 15658734 odds of
     * 1/2.
     */
    private static final int[] trousersColors = new int[]{1052688, 1052688, 15658734, 15658734, 15658734, 15658734, 14007441, 14007441};
    /**
     * Single entry, so any pick from the skirt palette returns 1052688; bagStrapColors likewise
     * always yields its one value.
     */
    private static final int[] skirtColors = new int[]{1052688};
    private static final int[] shoesColors = new int[]{14737632, 5263440, 13863510, 3887496, 5205070};
    /**
     * Weighted 4, 3, then 1 each across 10 entries.
     */
    private static final int[] boatColors = new int[]{559240, 559240, 559240, 559240, 4276545, 4276545, 4276545, 1794607, 4476288, 7095312};
    private static final int[] umbrellaColors = new int[]{9536346, 6715497, 6840892, 4739130};
    private static final int[] bagStrapColors = new int[]{15658734};
    private static final int[] bowColors = new int[]{5397657, 3096176, 8037566, 2907772, 14845831};

    private ManPalettes() {
    }

    public final int[] getDressColors() {
        return dressColors;
    }

    public final int[] getScarfColors() {
        return scarfColors;
    }

    public final int[] getBowColors() {
        return bowColors;
    }

    public final int[] getBagStrapColors() {
        return bagStrapColors;
    }

    public final int[] getNightColors() {
        return nightColors;
    }

    public final int[] getSkirtColors() {
        return skirtColors;
    }

    public final int[] getCoatColors() {
        return coatColors;
    }

    public final int getSkinColor() {
        return skinColor;
    }

    public final int[] getDayColors() {
        return dayColors;
    }

    public final int[] getUmbrellaColors() {
        return umbrellaColors;
    }

    public final int[] getBootColors() {
        return bootColors;
    }

    public final int[] getGlassesColors() {
        return glassesColors;
    }

    public final int[] getTrousersColors() {
        return trousersColors;
    }

    public final int[] getShoesColors() {
        return shoesColors;
    }

    public final int[] getBagColors() {
        return bagColors;
    }

    public final int[] getBoatColors() {
        return boatColors;
    }

    public final int[] getHatColors() {
        return hatColors;
    }
}
