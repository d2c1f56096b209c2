/*
 * Store listing for one product: identifier, description, currency, price string and numeric
 * amounts.
 */
package rs.lib.mp.billing;

public interface SkuDetails2 {
    String getCurrencyCode();

    String getDescription();

    long getPriceAmountMicros();

    long getPriceValue();

    String getPrice();

    String getSku2();
}
