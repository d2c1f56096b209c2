/*
 * Mutable display flag: an enabled switch plus optional text, visibility, animation and priority,
 * set through secondary constructors that chain down to the enabled-only one.
 */
package yo.viewmodel

open class Flag(@JvmField var enabled: Boolean) {
    @JvmField var text: CharSequence? = null
    @JvmField var visible: Boolean = true
    @JvmField var animated: Boolean = false
    @JvmField var priority: Int = 0

    constructor(enabled: Boolean, text: String?) : this(enabled) {
        this.text = text
    }

    constructor(enabled: Boolean,
                text: String?, animated: Boolean) : this(enabled, text) {
        this.animated = animated
    }

    constructor(enabled: Boolean,
                priority: Int, text: String?) : this(enabled, text) {
        this.priority = priority
    }

    companion object Factory {
        @JvmField val TRUE = Flag(true)
        @JvmField val FALSE = Flag(false)

        /**
         * Returns the shared TRUE or FALSE instance, so changing its fields changes it for every
         * holder.
         */
        fun of(enabled : Boolean) : Flag {
            return if (enabled) TRUE else FALSE
        }
    }
}
