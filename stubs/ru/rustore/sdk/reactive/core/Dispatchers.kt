// Stand-in for the RuStore SDK's reactive library (not the library): io runs work on background
// threads.
package ru.rustore.sdk.reactive.core

import java.util.concurrent.Executors

fun interface Dispatcher {
    fun execute(block: () -> Unit)
}

object Dispatchers {
    private val ioThreads = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "rustore-io").apply { isDaemon = true }
    }

    val io = Dispatcher { block -> ioThreads.execute(block) }
}
