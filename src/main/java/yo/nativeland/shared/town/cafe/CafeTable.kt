/*
 * Groups a table's chairs so their occupancy can be counted, and so that when one man toasts, the
 * others at the table start drinking.
 */
package yo.nativeland.shared.town.cafe

import yo.nativeland.shared.town.man.BaseMan

class CafeTable (val name: String) {
    val chairs = ArrayList<CafeChairLocation>()
    fun countOccupied(): Int {
        return chairs.count {
            it.occupant != null
        }
    }

    fun clearOthers(toastMan: BaseMan) {
        val size = chairs.size
        // The check is by identity, so only the toasting man himself is skipped. Every other
        // occupant's script must be a CafeSitScript, or the cast throws ClassCastException.
        for (i in 0..<size) {
            val chair = chairs[i]
            val man = chair.occupant ?: continue
            if (man === toastMan) continue
            // Empty chairs are skipped. The others join the toast.
            (man.script as CafeSitScript).startDrinking()
        }
    }


}
