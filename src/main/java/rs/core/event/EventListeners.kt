/*
 * Adapts a Kotlin function to ObjectEventListener; create and the top-level createListener both
 * delegate to fromLambda, so each call yields a new listener object.
 */
package rs.core.event

abstract class EventListeners {

    companion object {
        @JvmStatic
        fun <T> fromLambda(lambda: (data: T) -> Unit): ObjectEventListener<T> {
            return object: ObjectEventListener<T> {
                override fun onEvent(value: T) = lambda.invoke(value)
            }
        }

        @JvmStatic
        fun <T> create(lambda: (data: T) -> Unit): ObjectEventListener<T> = fromLambda(lambda)
    }
}

fun <T> createListener(lambda: (data: T) -> Unit): ObjectEventListener<T> = EventListeners.fromLambda(lambda)
