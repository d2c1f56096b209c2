/*
 * Holds the signal and the listener wrapper that attach registered.
 */
package rs.core.event

class Connection internal constructor(private val signal: Any, private val listener: Any) {
}
