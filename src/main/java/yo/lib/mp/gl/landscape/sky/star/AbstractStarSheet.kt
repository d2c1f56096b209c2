/*
 * Base for a star-field display object sized in columns and rows; a subclass fills rows with
 * geometry in doValidate, which invalidate defers through a ScheduledAction.
 */
package yo.lib.mp.gl.landscape.sky.star

import rs.core.thread.ScheduledAction
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.MpTexture

abstract class AbstractStarSheet(val texture: MpTexture) : GlDisplayObject() {
    protected var columns: Int = 0
        private set
    protected var rows: Int = 0
        private set
    // Number of rows already filled with stars
    protected var offset: Int = 0

    var play: Boolean = false

    var starScale: Float = 1.0f
        private set

    protected val validator = ScheduledAction({ doValidate() }, "StarSheet")

    private fun reset() {
        offset = 0
        clearGeometry()
        invalidate()
    }

    protected fun invalidate() {
        validator.schedule()
    }

    /**
     * A column change clears all geometry and offset so every row is rebuilt, while a row change
     * alone keeps built rows and only schedules validation for the rest.
     */
    fun setSize(newColumns: Int, newRows: Int) {
        val columns1 = columns
        if (columns1 == newColumns && rows == newRows) return
        if (columns1 != newColumns) {
            columns = newColumns
            reset()
        }
        rows = newRows
        invalidate()
    }

    protected abstract fun clearGeometry()

    abstract fun doValidate()
}
