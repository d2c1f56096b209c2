package yo.viewmodel

/**
 * Open for subclassing, with mutable fields exposed as plain Java fields.
 */
open class TitledCode(
    @JvmField var code: Int,
    @JvmField var title: String
) {
    /** The actions a request offers (the card's actions dialog); null when it offers none. */
    @JvmField var actions: Array<TitledCode>? = null
}
