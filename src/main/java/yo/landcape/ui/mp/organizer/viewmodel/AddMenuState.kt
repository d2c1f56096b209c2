package yo.landcape.ui.mp.organizer.viewmodel

import rs.core.locale.LocalizedStrings
import yo.viewmodel.TitledCode

/**
 * The organizer's add menu: the ways to create a landscape, each an item code (0 camera, 1 photo,
 * 2 landscape file) with its title.
 */
class AddMenuState(@JvmField val menu: Menu) {

    class Menu(@JvmField val items: Array<TitledCode>?)

    companion object {
        const val ITEM_CAMERA = 0
        const val ITEM_PHOTO = 1
        const val ITEM_FILE = 2

        fun create(): AddMenuState = AddMenuState(Menu(arrayOf(
            TitledCode(ITEM_CAMERA, LocalizedStrings.translate("Camera")),
            TitledCode(ITEM_PHOTO, LocalizedStrings.translate("Photo")),
            TitledCode(ITEM_FILE, LocalizedStrings.translate("Landscape file")))))

        /**
         * The screen's request for an item: the camera (2), the photo picker (3) or the document
         * picker for a landscape file (11).
         */
        fun requestCodeOf(itemCode: Int): Int = when (itemCode) {
            ITEM_CAMERA -> 2
            ITEM_PHOTO -> 3
            ITEM_FILE -> 11
            else -> throw IllegalArgumentException("item $itemCode unknown")
        }
    }
}
