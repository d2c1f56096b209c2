/*
 * Holds the tuning multipliers for one difficulty level. applyLevel first resets every value to
 * its default and then applies overrides for the given level. The constructor applies level 1, so
 * a new instance starts at level 1, never at -1.
 */
package yo.lib.mp.gl.game.football

class LevelSettings {
    var level = -1
        private set
    var kickScale = 0f
        private set
    var ballScale = 0f
        private set
    var dragScale = 0f
        private set
    var bounceScale = 0f
        private set
    var spinScale = Float.NaN
        private set
    var speedScale = 0f
        private set

    fun applyLevel(level: Int) {
        this.level = level

        speedScale = 1f
        kickScale = 1f
        ballScale = 1f
        dragScale = .2f
        bounceScale = 1.2f
        spinScale = 1f

        // Only levels 1 and 2 get exact-match overrides here; the >= checks below make every level
        // from 3 up use ballScale 2, and every level from 4 up use kickScale 1.2.
        when (level) {
            1 -> {
                kickScale = .9f
                dragScale = 0f
            }

            2 -> {
                ballScale = 1f
                dragScale = .2f
            }
        }
        if (level >= 3) {
            ballScale = 2f
            dragScale = .2f
        }

        if (level >= 4) {
            kickScale = 1.2f
        }

        // Levels 5 to 8 each change a few values on top of those settings, so level 9 or higher
        // ends up with kick 1.2, ball 2, drag .2 and spin 1.
        if (level == 5) {
            spinScale = 2f
        }

        if (level == 6) {
            kickScale = 1f
            ballScale = 1f
            spinScale = .5f
        }
        if (level == 7) {
            kickScale = .75f
            spinScale = 1f
        }
        if (level == 8) {
            kickScale = 1.5f
            dragScale = .4f
        }
    }

    init {
        applyLevel(1)
    }

    companion object {
    }
}
