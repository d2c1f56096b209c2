/*
 * Enum of three data transfer modes, each holding a fixed integer code from 1 to 3.
 */
package yo.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DataTransferMode {
    SAVE_LANDSCAPE(1),
    MIGRATION(2),
    RESTORATION(3);

    private final int code;

    /**
     * The Kotlin entries list is built from values(), so it keeps declaration order.
     */
    private static final EnumEntries<DataTransferMode> entries = EnumEntriesKt.enumEntries(values());

    private DataTransferMode(int code) {
        this.code = code;
    }
}
