/*
 * Enum with two tiers, UNLIMITED and FREE, plus Kotlin enum entries.
 */
package yo.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Tier {
    UNLIMITED,
    FREE;

    private static final EnumEntries<Tier> entries = EnumEntriesKt.enumEntries(values());
}
