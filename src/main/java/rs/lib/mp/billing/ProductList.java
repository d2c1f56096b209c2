/*
 * Holds a raw List of purchasable product items.
 */
package rs.lib.mp.billing;

import java.util.List;

public interface ProductList {
    List getItems();
}
