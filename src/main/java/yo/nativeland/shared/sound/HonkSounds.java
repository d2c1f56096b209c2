/*
 * Builds "honk-" names from formatted numbers and keeps a fixed list for the numbers 2, 4, 8 and
 * 9.
 */
package yo.nativeland.shared.sound;

import rs.core.util.StringUtil;

public final class HonkSounds {
    public static final HonkSounds instance = new HonkSounds();
    /**
     * Declared after instance, so instance is already set when this initializer calls it during
     * class setup.
     */
    private static final String[] honkNames = new String[]{instance.getHonkName(2), instance.getHonkName(4), instance.getHonkName(8), instance.getHonkName(9)};

    private HonkSounds() {
    }

    public final String[] getHonkNames() {
        return honkNames;
    }

    public final String getHonkName(int number) {
        return "honk-" + StringUtil.formatNumber(number);
    }
}
