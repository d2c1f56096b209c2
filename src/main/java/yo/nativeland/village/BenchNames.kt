/*
 * Maps each elder villager to the name of that villager's bench resource.
 */
package yo.nativeland.village

object BenchNames {
    fun getBenchName(human: ElderVillager): String = when (human) {
        ElderVillager.GRANDPA -> "grandpa_bench"
        ElderVillager.GRANDMA -> "grandma_bench"
    }
}
