/*
 * A code paired with a title.
 */
package yo.viewmodel

class TitledItem(
    @JvmField var code: Int,
    @JvmField var title: String
)
