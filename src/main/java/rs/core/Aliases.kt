package rs.core

/** The scope of the tasks, as App.taskScope(). */
fun app(): kotlinx.coroutines.CoroutineScope = App.taskScope()
