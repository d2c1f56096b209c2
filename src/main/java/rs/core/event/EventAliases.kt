package rs.core.event

/**
 * A listener that takes whatever a signal fires.
 */
fun interface Observer : ObjectEventListener<Any?>
