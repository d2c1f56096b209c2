/*
 * Callback that receives one item as an Object and returns nothing.
 */
package rs.lib.collections;

public interface ItemCallback {
    void call(Object obj);
}
