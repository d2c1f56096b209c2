/*
 * Holds women's hair, shirt, jacket and pants palettes, returned as the shared arrays themselves.
 */
package yo.nativeland.shared.town.man;

public final class WomanColors {
    public static final WomanColors instance = new WomanColors();
    /**
     * Begins with two 0 entries, so a uniform pick yields 0 with odds 2/12.
     */
    private static final int[] shirtColors = new int[]{0, 0, 2827292, 2827292, 2827292, 14598278, 14997663, 6639403, 10190158, 10190158, 8142080, 11103281};
    private static final int[] hairColors = new int[]{15658734, 15658734, 8487040, 13317172, 6263389, 5397657, 3096176, 8037566, 2907772, 15831371, 14845831, 16771943};
    private static final int[] jacketColors = new int[]{13684944, 4605766, 4810126, 2570581, 4020028};
    /**
     * 15658734 fills 4 of 7 slots and 14007441 two, leaving 12808960 at 1/7.
     */
    private static final int[] pantsColors = new int[]{15658734, 15658734, 15658734, 15658734, 14007441, 14007441, 12808960};

    private WomanColors() {
    }

    public final int[] getHairColors() {
        return hairColors;
    }

    public final int[] getShirtColors() {
        return shirtColors;
    }

    public final int[] getJacketColors() {
        return jacketColors;
    }

    public final int[] getPantsColors() {
        return pantsColors;
    }
}
