/*
 * Holds the data for one menu entry: id, integer type, texts, icon, flags, and a time range with
 * details. The three-argument constructor sets type 0, createSeparator builds an entry with type
 * 1, and toString shows only the id.
 */
package yo.ui

class MenuItem2 {
    @JvmField
    var type: Int
    @JvmField
    var itemId: String
    @JvmField
    var selected: Boolean = false
    @JvmField
    var title: String? = null
    @JvmField
    var subtitle: String? = null
    @JvmField
    var tooltip: String? = null
    @JvmField
    var icon: String? = null
    @JvmField
    var enabled: Boolean = false
    /**
     * Both start at -1 until assigned.
     */
    var startTime: Long = -1
    var endTime: Long = -1
    var details: String? = null

    constructor(id: String, title: String?, subtitle: String?) : this(id, 0, title, subtitle)

    constructor(id: String,
                type: Int,
                title: String?,
                subtitle: String?) {
        this.type = type
        this.itemId = id
        this.title = title
        this.subtitle = subtitle
    }

    override fun toString(): String {
        return "item id=$itemId"
    }

    companion object {

        fun createSeparator(): MenuItem2 {
            val result = MenuItem2("", null, "separator")
            // type 1 marks a separator
            result.type = 1
            return result
        }
    }
}
