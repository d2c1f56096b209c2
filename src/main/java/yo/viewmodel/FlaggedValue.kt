/*
 * Holds a code and a value tagged primary, secondary, both or neither; the two factories each set
 * exactly one tag.
 */
package yo.viewmodel

open class FlaggedValue private constructor(
    @JvmField val code: Int,
    @JvmField val value: Any?) {

    @JvmField var primary: Boolean = false
    @JvmField var secondary: Boolean  = false

    /**
     * The only public constructor; it runs the private one, then sets both tags as given.
     */
    constructor(code: Int, value: Any?,
                isPrimary: Boolean, isSecondary: Boolean)
            : this(code, value) {
        primary = isPrimary
        secondary = isSecondary
    }

    companion object Factory {

        fun ofPrimary(code : Int, value: Any?): FlaggedValue {
            return FlaggedValue(code, value,true,false)
        }

        fun ofSecondary(code : Int, value: Any?): FlaggedValue {
            return FlaggedValue(code, value,false,true)
        }
    }
}
