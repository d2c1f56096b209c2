/*
 * Purchase outcome pairing a status string with the affected product list.
 */
package rs.lib.mp.billing;

public interface PurchaseResult {
    ProductList getProducts();

    String getStatus();
}
