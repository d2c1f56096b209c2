/*
 * Base for cow parts; getCow casts the attached actor to Cow.
 */
package yo.nativeland.village.cow

import yo.nativeland.village.cattle.CattleBase

abstract class CowBase : CattleBase("cow") {

    protected fun getCow() = actor as Cow

    companion object
}
