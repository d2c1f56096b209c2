package yo.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * An enumeration identifying the store an app was downloaded from.
 */

public enum StoreType {
    /**
     * ordinal() and values() follow declaration order, so inserting a constant shifts every later
     * ordinal.
     */
    PLAY_STORE,
    APPSTORE,
    BETA,
    FIREBASE,
    SAMSUNG_APPS,
    AMAZON,
    APPLAND,
    HUAWEI,
    XIAOMI,
    NASHSTORE,
    RUSTORE,
    RUSTORE_BETA,
    RUSTORE_TV,
    RUMARKET,
    APPBAZAR,
    SBER,
    SBER_PORTAL;

    private static final EnumEntries<StoreType> entries = EnumEntriesKt.enumEntries(values());
}
