package rs.core.event

abstract class EventListeners {

    companion object {
        /**
         * Each call returns a new object, so two wrappers of one lambda are never equal.
         */
        fun fromLambda(lambda: (data: Any?) -> Unit): ObjectEventListener {
            return object: ObjectEventListener {
                override fun onEvent(data: Any?) = lambda.invoke(data)
            }
        }
    }
}
