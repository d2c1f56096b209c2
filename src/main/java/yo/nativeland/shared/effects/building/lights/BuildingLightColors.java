/*
 * Supplies building light colors: a random entry from the night or window palette, or the given
 * color with -1 meaning "pick one".
 */
package yo.nativeland.shared.effects.building.lights;

import kotlin.random.Random;
import rs.lib.mp.color.ColorUtil;

public final class BuildingLightColors {
    public static final BuildingLightColors instance = new BuildingLightColors();
    /**
     * Index picks use floor(nextFloat() * length), and nextFloat() is in [0, 1), so every index
     * lands in 0..length-1 with equal odds.
     */
    private static final int[] windowColors = new int[]{16179407, 15982522, 15196889, 16169829, 15525080, 10605269, 12894416, 16244394, 15917265, 16764062, 15900553, 15445889, 15373426, 16111837, 13816285, 12966617, 16703964, 15854038, 16769996, 16766861, 16773294, 16768656, 16772221, 16439411, 16707757, 16768153, 14019516, 13954269, 9029085, 9821916, 16764822, 16764326};
    private static final int[] nightColors = new int[]{15398088, 15660025, 14276327, 15659517, 15130607, 10941416, 15659486, 12316393, 14479089, 15396548, 14545637, 12515071, 11334643, 14153449, 13562323, 15463916, 13956853, 15660763, 13956344, 14873588, 15660540, 14546687, 15136511, 13030897, 6406384, 13559282, 15462133, 14087931, 13367039, 15263230, 11923196, 13498111};
    private static final int[] defaultColors = new int[]{9029085, 0};

    private BuildingLightColors() {
    }

    /**
     * With nextFloat() = 0.5 for the index, the pick is entry 16; the brightness argument is a
     * second random value in [-0.5, 0).
     */
    public static final int randomTintedColor() {
        Random.Default random = Random.Default;
        return ColorUtil.adjustBrightness(nightColors[(int) Math.floor(random.nextFloat() * nightColors.length)], random.nextFloat() * 0.5f - 0.5f);
    }

    /**
     * Same selection as colorOrRandomWindow uses for -1.
     */
    public static final int randomWindowColor() {
        return windowColors[(int) Math.floor(Random.Default.nextFloat() * windowColors.length)];
    }

    /**
     * Any value other than -1, including 0 or other negatives, is returned unchanged; -1 maps to
     * the first default entry, and the second entry is never read here.
     */
    public static final int colorOrDefault(int num) {
        return num == -1 ? defaultColors[0] : num;
    }

    // -1 picks a random window color
    public static final int colorOrRandomWindow(int num) {
        return num == -1 ? windowColors[(int) Math.floor(Random.Default.nextFloat() * windowColors.length)] : num;
    }
}
