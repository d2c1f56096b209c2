/*
 * Enum of six subscription period kinds; its Kotlin entries list is built from values() in
 * declaration order.
 */
package yo.ui.subscription;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SubscriptionPeriod {
    YEAR,
    MONTH,
    LIFETIME,
    TEMPORARY_UNLIMITED,
    UNLOCK_FOR_COUPON,
    BACK_TO_FREE;

    private static final EnumEntries<SubscriptionPeriod> entries = EnumEntriesKt.enumEntries(values());
}
