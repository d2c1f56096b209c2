/*
 * A listener called with one value of type T; EventListener extends it.
 */
package rs.core.event;

public interface ObjectEventListener<T> {
   void onEvent(T value);
}
