/*
 * Keeps a man standing in a wait area facing front, then sends him away along a route. doStart
 * plays the default animation, registers him in the area and runs a timed wait of
 * RandomUtils.randomLong(20, 120) seconds. A touch event, or the wait finishing without being
 * cancelled, leads to walkOut. walkOut removes him from the area, starts a route at his current
 * world position and runs it with man.runScript.
 */
package yo.nativeland.shared.town.waitarea

import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManRouteScript
import yo.nativeland.shared.town.man.ManScript
import yo.nativeland.shared.town.street.StreetLocation

class WalkOutScript(private val area: WaitArea, man: BaseMan) : ManScript(man) {
    override fun onEventAfterChildren(e: TouchEvent) {
        walkOut()
    }

    private fun walkOut() {
        val menController = this.area.streetLife.menController

        this.area.removeMan(this.man)
        // The start spot is a plain WaitSpot at the man's world position, and it is not added to
        // the area's spot list here.
        val startLocation: StreetLocation = WaitSpot(area)
        startLocation.x = this.man.worldX
        startLocation.z = this.man.worldZ

        val endLocation = menController.randomiseRouteFinish(this.man, startLocation)

        val routeFinder = menController.routeFinder

        val routeSegments = routeFinder.findRoute(startLocation, endLocation)

        val routeScript = ManRouteScript(this.man, routeSegments)
        man.runScript(routeScript)
    }

    override fun doStart() {
        val body = this.man.bodyAccess

        body.selectArmature("Front")
        val armatureMc = body.requireActiveArmature()
        armatureMc.animation.playAnimation("default")

        this.area.addMan(this.man)
        val script = TimedWaitScript(this.man)
        script.setDuration(RandomUtils.randomLong(20L, 120L) * 1000L)
        script.onFinishSignal.addDynamicListener(object : ObjectEventListener<Script> {
            override fun onEvent(value: Script) {
                // A cancelled wait does not walk the man out.
                if (value.isCancelled) {
                    return
                }
                this@WalkOutScript.walkOut()
            }
        })
        this.runSubScript(script)
    }
}
