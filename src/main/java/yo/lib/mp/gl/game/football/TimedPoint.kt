/*
 * Pairs a pointer position with its sampling time; both fields are read-only from outside.
 */
package yo.lib.mp.gl.game.football

import rs.lib.mp.math.Point2

class TimedPoint {
    var time: Long
        private set
    var point: Point2
        private set

    constructor(time: Long, point: Point2) {
        this.time = time
        this.point = point
    }
}
