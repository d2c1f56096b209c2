package rs.core.event;

/**
 * Implementers override one of the two: onEvent() for a UnitSignal, which dispatches no value, or
 * onEvent(value) for a FunctionSignal, where it stands for an ObjectEventListener.
 */
public interface EventListener<T> extends ObjectEventListener<T> {
   @Override
   default void onEvent(T value) {
      onEvent();
   }

   /**
    * Parameterless counterpart of ObjectEventListener.
    */
   default void onEvent() {
   }
}
