/*
 * An event whose mutable delta field carries an arbitrary payload.
 */
package rs.core.event

class DeltaEvent(type: String?, @JvmField var delta: Any) : Event(type)
