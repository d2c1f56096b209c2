package yo.nativeland.shared.town.man

import kotlin.random.Random
import yo.nativeland.shared.town.creature.StreetCreatureContext

/**
 * Makes the street's men. A type is kept on the man for the street to tell its men apart (6 sits
 * on benches); a special-moment man (type 5) is a boy, the others are gentlemen or women.
 */
class ManGenerator(context: StreetCreatureContext) {
    private var context: StreetCreatureContext? = context

    fun create(type: Int): BaseMan {
        val kind = if (type == 5) "boy" else if (Random.nextFloat() < 0.5f) "gentleman" else "woman"
        val man = createMan(kind)
        man.type = type
        return man
    }

    fun createRandom(): BaseMan = create(1 + (Random.nextFloat() * 6).toInt())

    fun createMan(kind: String): BaseMan {
        val context = checkNotNull(context) { "ManGenerator is disposed" }
        return ManFactory.create(context, kind) as BaseMan
    }

    fun dispose() {
        context = null
    }

    companion object {
        @JvmStatic
        fun isOfType(man: BaseMan, type: Int): Boolean = man.type == type
    }
}
