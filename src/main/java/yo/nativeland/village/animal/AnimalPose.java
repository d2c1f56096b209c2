/*
 * Lists the six body poses an animal can hold, from standing to lying on its back.
 */
package yo.nativeland.village.animal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnimalPose {
    STAND,
    SIT,
    LIE,
    LIE_ON_PAWS,
    LIE_SIDE,
    LIE_BACK;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
