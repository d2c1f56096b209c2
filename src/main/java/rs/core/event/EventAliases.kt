package rs.core.event

typealias FunctionSignal1<T> = FunctionSignal<T>
typealias OnEventListener<T> = ObjectEventListener<T>

/**
 * A listener that takes whatever a signal fires.
 */
fun interface Observer : ObjectEventListener<Any?>
