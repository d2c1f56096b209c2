package rs.core

import kotlin.random.Random

/**
 * Directions of actors in a landscape: 1 faces left (toward smaller x), 2 faces right, 3 goes up
 * (toward the first level), 4 goes down. A side of the viewport has the code of the direction
 * that points at it.
 */
object AngleUtil {
    const val LEFT = 1
    const val RIGHT = 2
    const val UP = 3
    const val DOWN = 4

    /** The horizontal sign of a direction: -1 for left, else 1. */
    @JvmStatic fun directionSign(direction: Int): Float = if (direction == LEFT) -1f else 1f
    @JvmStatic fun getDirectionSign(direction: Int): Float = directionSign(direction)
    @JvmStatic fun directionToSign(direction: Int): Float = directionSign(direction)
    @JvmStatic fun toDirectionSign(direction: Int): Float = directionSign(direction)
    @JvmStatic fun directionFactor(direction: Int): Float = directionSign(direction)
    @JvmStatic fun toFactor(direction: Int): Float = directionSign(direction)
    @JvmStatic fun directionX(direction: Int): Float = directionSign(direction)
    @JvmStatic fun sign(direction: Int): Float = directionSign(direction)
    @JvmStatic fun cosine(direction: Int): Float = directionSign(direction)
    @JvmStatic fun toAngle(direction: Int): Float = directionSign(direction)
    @JvmStatic fun toRadians(direction: Int): Float = directionSign(direction)
    @JvmStatic fun angleFor(direction: Int): Float = directionSign(direction)

    /** The heading in degrees: 0 for right, 180 for left, 90 up, 270 down. */
    @JvmStatic
    fun directionToAngle(direction: Int): Float = when (direction) {
        LEFT -> 180f
        UP -> 90f
        DOWN -> 270f
        else -> 0f
    }

    @JvmStatic fun sideToAngle(side: Int): Int = directionToAngle(side).toInt()

    /** The direction of a horizontal move by x. */
    @JvmStatic fun directionOf(x: Float): Int = if (x < 0) LEFT else RIGHT
    @JvmStatic fun toDirection(x: Float): Int = directionOf(x)
    @JvmStatic fun sideOf(x: Float): Int = directionOf(x)
    @JvmStatic fun horizontalSideForSign(sign: Float): Int = directionOf(sign)

    /** The direction of a vertical move by y. */
    @JvmStatic fun verticalSideForSign(sign: Float): Int = if (sign < 0) UP else DOWN

    /**
     * The viewport side an actor heading in [direction] comes in from: the side behind it (a
     * walker facing right enters from the left edge; a target's offsets pair index 0 with
     * direction 2).
     */
    @JvmStatic fun directionToSide(direction: Int): Int = opposite(direction)
    @JvmStatic fun directionSide(direction: Int): Int = directionToSide(direction)
    @JvmStatic fun directionFor(direction: Int): Int = direction

    /** Left and right swap, and up and down; other values stay. */
    @JvmStatic
    fun opposite(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        UP -> DOWN
        DOWN -> UP
        else -> direction
    }

    @JvmStatic fun oppositeDirection(direction: Int): Int = opposite(direction)
    @JvmStatic fun flipDirection(direction: Int): Int = opposite(direction)
    @JvmStatic fun invert(direction: Int): Int = opposite(direction)
    @JvmStatic fun invertDirection(direction: Int): Int = opposite(direction)
    @JvmStatic fun reverse(direction: Int): Int = opposite(direction)
    @JvmStatic fun reverseDirection(direction: Int): Int = opposite(direction)
    @JvmStatic fun mirror(direction: Int): Int = opposite(direction)

    /** An animation angle seen from the other side, e.g. 45 gives 135. */
    @JvmStatic fun flip(angle: Int): Int = 180 - angle

    /** Up and down become right; left and right stay. */
    @JvmStatic fun normalize(direction: Int): Int = if (direction == LEFT) LEFT else RIGHT

    @JvmStatic fun toFlipState(direction: Int): Int = normalize(direction)

    @JvmStatic fun isDownOrUpDirection(direction: Int): Boolean = direction == UP || direction == DOWN

    /** The step through levels: -1 up, 1 down, 0 otherwise. */
    @JvmStatic fun directionOffset(direction: Int): Int = when (direction) {
        UP -> -1
        DOWN -> 1
        else -> 0
    }

    @JvmStatic fun randomDirection(): Int = if (Random.nextBoolean()) LEFT else RIGHT
    @JvmStatic fun randomFlip(): Int = randomDirection()
    @JvmStatic fun randomLeg(): Int = randomDirection()
    @JvmStatic fun randomAngle(): Int = randomLeg()
    @JvmStatic fun nextRandom(): Int = randomDirection()

    // Directions 1 and 2 as indexes 0 and 1, as legs and tracks are numbered.
    @JvmStatic fun toIndex(direction: Int): Int = direction - 1
    @JvmStatic fun toBaseIndex(direction: Int): Int = direction - 1
    @JvmStatic fun toLeg(direction: Int): Int = normalize(direction)
    @JvmStatic fun directionFromIndex(index: Int): Int = index + 1
    @JvmStatic fun wrapIndex(index: Int): Int = Math.floorMod(index, 2)
    @JvmStatic fun toAngleIndex(index: Int): Int = index + 1

    /** e.g. "left", "right", "up", "down". */
    @JvmStatic
    fun directionToString(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        UP -> "up"
        DOWN -> "down"
        else -> "direction$direction"
    }

    @JvmStatic fun formatDirection(direction: Int): String = directionToString(direction)
    @JvmStatic fun sideName(side: Int): String = directionToString(side)
    @JvmStatic fun toName(angle: Int): String = angle.toString()

    @JvmField val directions = Directions()

    class Directions {
        fun isValid(direction: Int): Boolean = direction in LEFT..DOWN
        fun describe(direction: Int): String = directionToString(direction)
    }
}

/** The horizontal sign of this direction, -1 or 1. */
fun Int.toSign(): Int = if (this == AngleUtil.LEFT) -1 else 1

/** Directions 1 (left) and 2 (right) under the names some callers use; see AngleUtil. */
object DirectionUtil {
    @JvmStatic fun flip(direction: Int): Int = AngleUtil.opposite(direction)
    @JvmStatic fun getName(direction: Int): String = AngleUtil.directionToString(direction)
    @JvmStatic fun sign(direction: Int): Float = AngleUtil.directionSign(direction)
    @JvmStatic fun toSign(direction: Int): Float = AngleUtil.directionSign(direction)
    @JvmStatic fun toDirection(direction: Int): Int = AngleUtil.normalize(direction)
}

object Direction {
    @JvmStatic fun getName(direction: Int): String = AngleUtil.directionToString(direction)
    @JvmStatic fun opposite(direction: Int): Int = AngleUtil.opposite(direction)
    @JvmStatic fun random(): Int = AngleUtil.randomDirection()
    @JvmStatic fun sign(direction: Int): Float = AngleUtil.directionSign(direction)
}
