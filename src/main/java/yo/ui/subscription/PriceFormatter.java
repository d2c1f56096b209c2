/*
 * Singleton that turns a monthly price and a yearly price in micros into a localized "Save N%"
 * label. Bad input is reported to the crash reporter and yields an empty string rather than an
 * exception.
 */
package yo.ui.subscription;

import rs.core.locale.LocalizedStrings;
import rs.core.service.CrashReporter;

public final class PriceFormatter {
    public static final PriceFormatter INSTANCE = new PriceFormatter();

    private PriceFormatter() {
    }

    public final String formatSavingsPercent(long monthlyPriceMicros, long yearlyPriceMicros) {
        // A zero monthly price is rejected here so that the division below never divides by zero.
        if (monthlyPriceMicros == 0) {
            CrashReporter.Companion.recordException(new IllegalStateException("monthlyPriceMicros is 0"));
            return "";
        }
        // Compares the monthly price with the yearly price spread over 12 months. For example,
        // monthly 10,000,000 and yearly 60,000,000 gives (10,000,000 − 5,000,000) / 10,000,000 ×
        // 100 = 50, which formats as "Save 50%". A yearly price above 12 months of the monthly
        // price gives a negative figure.
        double discountPercent = (double) (((((double) monthlyPriceMicros) - (((double) yearlyPriceMicros) / 12.0d)) / ((double) monthlyPriceMicros)) * 100.0d);
        // NaN is filtered out first because Kotlin's roundToInt throws on NaN.
        if (!Double.isNaN(discountPercent)) {
            return LocalizedStrings.INSTANCE.formatString("Save {0}%", String.valueOf(kotlin.math.MathKt.roundToInt(discountPercent)));
        }
        CrashReporter.Companion.recordException(new IllegalStateException("discount is NaN"));
        return "";
    }
}
