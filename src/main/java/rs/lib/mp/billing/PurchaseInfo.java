/*
 * Purchase record exposing the product id, purchase time and purchase token.
 */
package rs.lib.mp.billing;

public interface PurchaseInfo {
    String getProductId3();

    long getPurchaseTime();

    String getToken();
}
