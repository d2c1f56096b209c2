/*
 * Holds color palettes for men's skin, shoes, jackets and shirts; getters return the shared arrays
 * themselves.
 */
package yo.nativeland.shared.town.man;

public final class ManColors {
    public static final ManColors instance = new ManColors();
    private static final int[] skinTones = new int[]{5592405, 16777215, 2236962, 11945285, 12270880, 6263389, 4345922, 5397657, 3096176, 8037566, 2907772, 15835944, 12560045, 11379086, 15656837};
    /**
     * Repeated entries weight a uniform index pick: the first shoe color fills 4 of 7 slots.
     */
    private static final int[] shoeColors = new int[]{3158064, 3158064, 3158064, 3158064, 11945285, 3096176, 11379086};
    /**
     * Here the first jacket color fills 7 of 13 slots, giving it 7/13 odds under a uniform pick.
     */
    private static final int[] jacketColors = new int[]{2236962, 2236962, 2236962, 2236962, 2236962, 2236962, 2236962, 4992775, 4992775, 7998219, 6490377, 14540253, 14540253};
    /**
     * Some shirt colors appear more than once, so those are more likely under a uniform pick.
     */
    private static final int[] shirtColors = new int[]{559240, 559240, 559240, 559240, 4276545, 4276545, 4276545, 7951912, 7951912, 15355727, 6004825, 7052922, 13590815, 7951912, 9464723, 15847449};

    private ManColors() {
    }

    public final int[] getJacketColors() {
        return jacketColors;
    }

    public final int[] getSkinTones() {
        return skinTones;
    }

    public final int[] getShoeColors() {
        return shoeColors;
    }

    public final int[] getShirtColors() {
        return shirtColors;
    }
}
