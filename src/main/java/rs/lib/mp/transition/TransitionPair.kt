/*
 * Two-axis form of the same scheme: setStart and setEnd set bounds per axis, and applyProgress
 * passes one progress value to both ValueTransitions, each of which writes its Property.
 */
package rs.lib.mp.transition

import rs.core.Property

class TransitionPair(xw: Property, yw: Property) : Transition() {

    private var xTransition:ValueTransition = ValueTransition(xw)
    private var yTransition:ValueTransition = ValueTransition(yw)


    fun setEnd(x: Float, y: Float) {
        xTransition.setEnd(x)
        yTransition.setEnd(y)
    }

    fun setStart(x: Float, y: Float) {
        xTransition.setStart(x)
        yTransition.setStart(y)
    }

    override fun applyProgress(progress: Float) {
        xTransition.setProgress(progress)
        yTransition.setProgress(progress)
    }

}
