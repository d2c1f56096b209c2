/*
 * Abstract street location holding an active flag behind an overridable isActive property, with
 * default no-op hooks for a man entering or leaving and no default script.
 */
package yo.nativeland.shared.town.street

import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan

abstract class BaseStreet : StreetLocation() {
    @set:JvmName("setActiveValue")
    var active = false

    open fun createScript(man: BaseMan, value: Float): Script? {
        return null
    }

    open var isActive: Boolean
        get() {
            return active
        }
        set(value) {
            this.active = value
        }

    open fun onManEnter(man: BaseMan) {
    }

    open fun onManLeave(man: BaseMan) {
    }
}
