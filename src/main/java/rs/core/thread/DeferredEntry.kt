/*
 * Pairs a deferred action with its name; Deferrer skips it once cancelled.
 */
package rs.core.thread

class DeferredEntry(
    val action: () -> Unit,
    private val name: String,
) {
    var isCancelled: Boolean = false
}
