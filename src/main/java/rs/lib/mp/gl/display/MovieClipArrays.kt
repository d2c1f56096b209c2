package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.MovieClip

object MovieClipArrays {
    /**
     * Returns a new array in the same order, each element passed through DisplayUtils.copy; an
     * empty input gives an empty array.
     */
    fun toMovieClipArray(s: Array<MovieClip>): Array<MovieClip> {
        var list = ArrayList<MovieClip>()
        for (n in s) {
            list.add(DisplayUtils.copy(n) as MovieClip)
        }
        return list.toTypedArray()
    }
}
