/*
 * Stores two moments in the app settings, when the buy-unlimited offer was used and when it was
 * displayed. Each is kept as a formatted timestamp string under a fixed key, and the getters parse
 * it back to a long via TimeUtil.
 */
package yo.lib.mp.model.options;

import rs.core.system.PreferenceStore;
import rs.core.time.TimeUtil;

import yo.lib.mp.model.YoModel;

public final class AdsSettings {
    public static final AdsSettings INSTANCE = new AdsSettings();

    private AdsSettings() {
    }

    public final void timestampPsiBuyUnlimited() {
        // Formats the current time; a null result throws IllegalStateException instead of storing
        // null.
        String str = TimeUtil.formatTimestamp(TimeUtil.now());
        if (str == null) {
            throw new IllegalStateException("Required value was null.");
        }
        YoModel.getSettings().putString("psiBuyUnlimitedTimestamp", str);
    }

    public final long getPsiBuyUnlimitedTimestamp() {
        // Null when the key was never written; parseTimestamp receives it as is.
        String string = YoModel.getSettings().getString("psiBuyUnlimitedTimestamp", null);
        return TimeUtil.parseTimestamp(string);
    }

    public final void timestampPsiDisplay() {
        String str = TimeUtil.formatTimestamp(TimeUtil.now());
        if (str == null) {
            throw new IllegalStateException("Required value was null.");
        }
        YoModel.getSettings().putString("psiDisplayTimestamp", str);
    }

    public final long getPsiDisplayTimestamp() {
        String string = YoModel.getSettings().getString("psiDisplayTimestamp", null);
        return TimeUtil.parseTimestamp(string);
    }
}
