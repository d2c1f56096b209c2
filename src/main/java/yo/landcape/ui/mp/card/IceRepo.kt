/*
 * Exposes the global ice option for photo landscapes as a BooleanRepo, reading and writing
 * GeneralOptions on each access.
 */
package yo.landcape.ui.mp.card

import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.ui.BooleanRepo

class IceRepo: BooleanRepo {
    override var b: Boolean
        get() = GeneralOptions.showIceInPhotoLandscapes
        set(value) {
            GeneralOptions.showIceInPhotoLandscapes = value
        }
}
