/*
 * Converts one untyped data object into another untyped object.
 */
package rs.lib.mp.fb;

abstract public interface FbMapper {
    Object map(Object data);
}
