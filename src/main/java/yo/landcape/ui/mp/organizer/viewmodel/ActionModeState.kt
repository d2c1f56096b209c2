package yo.landcape.ui.mp.organizer.viewmodel

import rs.core.locale.LocalizedStrings
import yo.viewmodel.TitledCode

/**
 * The actions offered while landscapes are selected (active) or for one landscape's menu. Action
 * ids are single bits: 1 properties, 2 surprises, 16 share, 256 rename, 4096 delete, 65536 edit,
 * 1048576 sky, 16777216 restore view, 268435456 sky edge.
 */
class ActionModeState(@JvmField val active: Boolean) {
    @JvmField val availableActions = ActionFlags()
    @JvmField val menu = ActionFlags()

    /**
     * The menu flags decide which menu items are enabled.
     */
    val policy: ActionFlags get() = menu

    fun addAction(id: Int) {
        availableActions.addFlag(id)
    }

    @JvmOverloads
    fun setFlag(id: Int, value: Boolean = true) {
        menu.setFlag(id, value)
    }

    fun getAction(id: Int): TitledCode = TitledCode(id, getActionTitle(id))

    class ActionFlags {
        private var bits = 0

        fun addFlag(id: Int) {
            bits = bits or id
        }

        fun setFlag(id: Int, value: Boolean) {
            bits = if (value) bits or id else bits and id.inv()
        }

        fun has(id: Int): Boolean = bits and id == id

        fun hasActions(): Boolean = bits != 0

        fun isEnabled(id: Int): Boolean = has(id)
    }

    companion object {
        @JvmStatic
        fun getActionTitle(id: Int): String = LocalizedStrings.translate(
            when (id) {
                1 -> "Properties"
                2 -> "Surprises"
                16 -> "Share"
                256 -> "Rename"
                4096 -> "Delete"
                65536 -> "Edit"
                1048576 -> "Sky"
                16777216 -> "Restore view"
                268435456 -> "Sky edge"
                else -> throw IllegalArgumentException("Unknown action id $id")
            }
        )
    }
}
