package rs.core.thread

object ThreadControllers {
    lateinit var mainController: ThreadHost
    /**
     * Keyed by thread id. The lock guards every access.
     */
    private val controllers = HashMap<Long, ThreadHost>()
    private val lock = Any()

    @JvmStatic
    fun currentDeferrer(): Deferrer {
        return requireController().queue
    }

    @JvmStatic
    fun currentController(): ThreadHost? {
        // Null when the calling thread has no registered controller.
        return getControllerFor(Thread.currentThread())
    }

    @JvmStatic
    fun register(controller: ThreadHost, thread: Thread) {
        synchronized(lock) {
            // Registering a thread again replaces its previous controller.
            controllers[thread.id] = controller
        }
    }

    @JvmStatic
    fun unregister(thread: Thread) {
        synchronized(lock) {
            controllers.remove(thread.id)
        }
    }

    fun getControllerById(id: Long): ThreadHost? {
        synchronized(lock) {
            return controllers[id]
        }
    }

    fun getControllerFor(thread: Thread): ThreadHost? {
        return getControllerById(thread.id)
    }

    /**
     * Throws IllegalStateException when the calling thread has no controller.
     */
    fun requireController(): ThreadHost = checkNotNull(currentController())
}
