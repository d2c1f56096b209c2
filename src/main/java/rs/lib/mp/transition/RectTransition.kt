/*
 * Animates a rectangle through four ValueTransitions, one each for x, y, width and height. Each
 * transition writes its own Property. If setStart or setEnd is not called, a channel runs from the
 * property's value at construction to 1.
 */
package rs.lib.mp.transition

import rs.core.Property

class RectTransition(xw: Property, yw: Property, widthWrapper: Property, heightWrapper: Property) : Transition() {

    private var xTransition:ValueTransition = ValueTransition(xw)
    private var yTransition:ValueTransition = ValueTransition(yw)
    private var widthTransition:ValueTransition = ValueTransition(widthWrapper)
    private var heightTransition:ValueTransition = ValueTransition(heightWrapper)


    fun setEnd(x: Float, y: Float, width: Float, height: Float) {
        xTransition.setEnd(x)
        yTransition.setEnd(y)
        widthTransition.setEnd(width)
        heightTransition.setEnd(height)
    }

    fun setStart(x: Float, y: Float, width: Float, height: Float) {

        xTransition.setStart(x)
        yTransition.setStart(y)
        widthTransition.setStart(width)
        heightTransition.setStart(height)
    }

    /**
     * Every channel gets the same progress, so the rectangle moves and resizes in lockstep;
     * progress 0.5 puts each value halfway between its start and its end.
     */
    override fun applyProgress(progress: Float) {
        xTransition.setProgress(progress)
        yTransition.setProgress(progress)
        widthTransition.setProgress(progress)
        heightTransition.setProgress(progress)
    }

}
