/*
 * Wraps one landscape card: its index within a category, the category, and the landscape item.
 * Equality is by value over all three.
 */
package yo.tv.landscapes

import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

class LandscapeCardItem(val position: Int, val categoryItem: CategoryViewItem, val landscapeItem: LandscapeItem) {

    override fun toString(): String {
        return "pos=${position}, cat=${categoryItem.categoryId}, landscape=${landscapeItem.name}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeCardItem) return false

        if (position != other.position) return false
        if (categoryItem != other.categoryItem) return false
        if (landscapeItem != other.landscapeItem) return false

        return true
    }

    /**
     * Combines the position and the hash codes of both items with the factor 31, using the same
     * fields that equals compares, so equal cards hash alike.
     */
    override fun hashCode(): Int {
        var result = position
        result = 31 * result + categoryItem.hashCode()
        result = 31 * result + landscapeItem.hashCode()
        return result
    }
}
