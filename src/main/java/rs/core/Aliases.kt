package rs.core

// Names the callers use for classes that stand here under another name.

typealias ValueRange = FloatRange
typealias Runnable = RsRunnable
typealias Host = App
typealias RsClock = App
typealias RsCore = CoreConfig
typealias RsBuild = CoreConfig
typealias RsEnvironment = CoreConfig
typealias RsFlags = CoreConfig
typealias Env = CoreConfig
typealias DebugOptionsOnly = CoreConfig
typealias DevOptions = CoreConfig

/** The scope of the tasks, as App.taskScope(). */
fun app(): kotlinx.coroutines.CoroutineScope = App.taskScope()
