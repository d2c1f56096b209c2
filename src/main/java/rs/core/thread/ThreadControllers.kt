package rs.core.thread

import android.os.Handler
import android.os.Looper

object ThreadControllers {
    private var mainControllerValue: ThreadHost? = null
    /**
     * Keyed by thread id. The lock guards every access.
     */
    private val controllers = HashMap<Long, ThreadHost>()
    private val lock = Any()

    /** Time in ms of the last user action marked through ThreadHost.markUserActivity(), 0 before any. */
    @JvmStatic
    @Volatile
    var lastUserActivityTime = 0L

    /**
     * The controller of the main thread. Until one is set, a controller for the main looper is
     * made and registered on first use, which must then happen on the main thread.
     */
    @JvmStatic
    val main: ThreadHost
        get() {
            synchronized(lock) {
                mainControllerValue?.let { return it }
            }
            val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
            register(controller, Looper.getMainLooper().thread)
            setMainController(controller)
            return controller
        }

    @JvmStatic
    fun setMainController(controller: ThreadHost) {
        synchronized(lock) {
            mainControllerValue = controller
        }
    }

    @JvmStatic
    fun getUi(): ThreadHost = main

    @JvmStatic
    fun currentDeferrer(): Deferrer {
        return requireController().queue
    }

    @JvmStatic
    fun currentController(): ThreadHost? {
        // Null when the calling thread has no registered controller; the main thread's is made on
        // first use (see main).
        val thread = Thread.currentThread()
        return getControllerFor(thread) ?: if (Looper.getMainLooper()?.thread === thread) main else null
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

object RsThreads {
    @JvmStatic val instance: RsThreads get() = this

    fun mainThread(): ThreadHost = ThreadControllers.main
}
