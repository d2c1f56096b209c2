package rs.core.event;

public interface EventListener {
   /**
    * Parameterless counterpart of ObjectEventListener.
    */
   void onEvent();
}
