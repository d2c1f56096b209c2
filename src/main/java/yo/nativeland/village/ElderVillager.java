/*
 * Names the two elder villagers and exposes their constants as a cached Kotlin enum entries list.
 */
package yo.nativeland.village;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ElderVillager {
    GRANDPA,
    GRANDMA;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
