package yo.viewmodel

/**
 * Open for subclassing, with mutable fields exposed as plain Java fields.
 */
open class TitledCode(
    @JvmField var code: Int,
    @JvmField var title: String
)
