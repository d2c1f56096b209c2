package rs.core.event;

public interface ObjectEventListener {
   /**
    * Receives one event value, which may be any object.
    */
   void onEvent(Object value);
}
