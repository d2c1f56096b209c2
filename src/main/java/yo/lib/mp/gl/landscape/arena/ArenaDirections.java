/*
 * Angle helpers for arena figures, working in whole degrees on eight 45-degree directions. Raw
 * angles are snapped with snapTo45 and then classified by octant into orientation, facing, side
 * and a walk animation name. getAngleSpec, getFacing and getOrientation switch on exact multiples
 * of 45 and throw otherwise, so callers must snap first. Every method is static; INSTANCE is only
 * a handle for callers.
 */
package yo.lib.mp.gl.landscape.arena;

import kotlin.Pair;
import rs.lib.mp.math.Point2;

public final class ArenaDirections {
    public static final ArenaDirections INSTANCE = new ArenaDirections();

    /**
     * Unit steps for the eight directions in order of increasing angle, starting at (1,0); indexed
     * by directionIndex.
     */
    private static final Point2[] DIRECTIONS = new Point2[]{
            new Point2(1f, 0f),
            new Point2(1f, 1f),
            new Point2(0f, 1f),
            new Point2(-1f, 1f),
            new Point2(-1f, 0f),
            new Point2(-1f, -1f),
            new Point2(0f, -1f),
            new Point2(1f, -1f),
    };

    private ArenaDirections() {
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL,
        DIAGONAL
    }

    public enum Facing {
        FRONT,
        BACK,
        SIDE
    }

    /**
     * Shifts by half a sector so each octant is centred on its direction: 45 gives 427.5 % 360 =
     * 67.5, times 8/360 = 1.5, index 1; -30 gives 352.5, index 7. From -382.5 up the remainder
     * stays non-negative.
     */
    public static int directionIndex(int angle) {
        return (int) ((angle + 22.5f + 360) % 360 / 360 * 8);
    }

    /**
     * Returns the table element itself, so every angle in one octant yields the same Point2
     * instance.
     */
    public static Point2 getDirectionVector(int angle) {
        int index = directionIndex(angle);
        return DIRECTIONS[index];
    }

    /**
     * Shortest way round the circle: 350 and 10 give delta 340, so min(340, 20) = 20; with both
     * inputs in 0..360 the result lies in 0..180.
     */
    public static int angleDistance(int a1, int a2) {
        int delta = a1 - a2;
        return Math.min(Math.abs(delta), 360 - Math.abs(delta));
    }

    /**
     * Adding 450 moves the right half-plane into 0..179: 45 becomes 135, which the division maps
     * to 0, while 135 becomes 225, which maps to 180. So 270 through 89 give 0 and 90 through 269
     * give 180.
     */
    public static int getSideAngle(int angle) {
        return ((angle + 450) % 360) / 180 * 180;
    }

    public static int getFlipAngle(int angle) {
        return angle == 2 ? 0 : 180;
    }

    public static String getAngleName(int angle) {
        return getAngleSpec(angle).getFirst();
    }

    /**
     * Names an angle by its mirror-equivalent view, and the second value tells the halves apart: 2
     * for 0..90 and 270..359, 1 for 91..269. Example: 45 gives ("45", 2), 135 gives ("45", 1), 270
     * gives ("from_90", 2).
     */
    public static Pair<String, Integer> getAngleSpec(int angle) {
        // Brings angles down to -360 into 0..359 before the exact-value switch.
        angle = (angle + 360) % 360;
        int facing = (angle >= 0 && angle < 91) || (270 <= angle && angle < 361) ? 2 : 1;
        String angleNameBy90;
        switch (angle) {
            case 0:
                angleNameBy90 = "0";
                break;
            case 45:
                angleNameBy90 = "45";
                break;
            case 90:
                angleNameBy90 = "90";
                break;
            case 135:
                angleNameBy90 = "45";
                break;
            case 180:
                angleNameBy90 = "0";
                break;
            case 225:
                angleNameBy90 = "from_45";
                break;
            case 270:
                angleNameBy90 = "from_90";
                break;
            case 315:
                angleNameBy90 = "from_45";
                break;
            // Any angle that is not a multiple of 45 ends here.
            default:
                throw new IllegalStateException("Unexpected angle=" + angle);
        }
        return new Pair<>(angleNameBy90, facing);
    }

    /**
     * Agrees with Heading: FRONT covers the "45" and "90" names of 45..135, BACK the "from_" names
     * of 225..315, and SIDE the "0" name of 0 and 180.
     */
    public static Facing getFacing(int angle) {
        angle = (angle + 360) % 360;
        switch (angle) {
            case 0:
                return Facing.SIDE;
            case 180:
                return Facing.SIDE;
            case 45:
            case 90:
            case 135:
                return Facing.FRONT;
            case 225:
            case 270:
            case 315:
                return Facing.BACK;
            default:
                throw new IllegalStateException("Angle unexpected " + angle);
        }
    }

    /**
     * Odd octants (45, 135, 225, 315) are diagonal; even-octant angles must be exactly 0, 90, 180
     * or 270, and one such as 10 reaches the throw.
     */
    public static ArenaDirections.Orientation getOrientation(int angle) {
        angle = (angle + 360) % 360;
        int index = (((angle + 360) % 360) / 45);
        if (index % 2 == 1) {
            return ArenaDirections.Orientation.DIAGONAL;
        }
        switch (angle) {
            case 0:
                return ArenaDirections.Orientation.HORIZONTAL;
            case 90:
                return ArenaDirections.Orientation.VERTICAL;
            case 180:
                return ArenaDirections.Orientation.HORIZONTAL;
            case 270:
                return ArenaDirections.Orientation.VERTICAL;
            default:
                throw new IllegalStateException("Angle unexpected " + angle);
        }
    }

    public static boolean isDiagonal(int angle) {
        return getOrientation(angle) == ArenaDirections.Orientation.DIAGONAL;
    }

    public static boolean isHorizontal(int angle) {
        return getOrientation(angle) == ArenaDirections.Orientation.HORIZONTAL;
    }

    public static boolean isVertical(int angle) {
        return getOrientation(angle) == ArenaDirections.Orientation.VERTICAL;
    }

    /**
     * Rounds to the nearest multiple of 45 by adding one half before truncation: 100 gives 460/45
     * + 0.5 = 10.72, truncated to 10, and 450 % 360 = 90; -20 gives 8.06, so 360 % 360 = 0. Adding
     * 360 first keeps the quotient positive for angles from -382.5 up.
     */
    public static int snapTo45(float angle) {
        int snapTo45Angle = (int) ((angle + 360) / 45 + .5f) * 45;
        return snapTo45Angle % 360;
    }

    /**
     * Rounds to whole degrees and then uses the int overload; 89.6 rounds to 90, which maps to 0.
     */
    public static int normalizeAngle(float rawAngle) {
        return normalizeAngle(Math.round(rawAngle));
    }

    /**
     * Folds the circle onto 0..180: 90 gives |180 - 180| = 0, 0 gives |90 - 180| = 90, 180 gives
     * 90, and 270 gives |0 - 180| = 180. Below -90 the remainder turns negative and the result
     * exceeds 180.
     */
    public static int normalizeAngle(int rawAngle) {
        return Math.abs(((rawAngle + 90) % 360) - 180);
    }

    /** The side an angle faces: 0 (right) or 180 (left), as getSideAngle. */
    public static int getSide(int angle) {
        return getSideAngle(angle);
    }

    /** The horizontal angle (0 or 180) on the side of [angle]. */
    public static int toHorizontal(int angle) {
        return getSideAngle(angle);
    }

    /** Snaps a free angle to the nearest of the eight directions, as snapTo45. */
    public static int snapAngle(float angle) {
        return snapTo45(angle);
    }

    /** The walk heading of a direction that snapAngle gave; mirrored angles share one. */
    public static Heading byAngle(int angle) {
        // Each of the five names getAngleSpec returns matches one Heading id, so 135 maps to
        // FRONT_45 like 45, and 225 maps to BACK_45 like 315; an unsnapped angle fails inside
        // getAngleSpec.
        String name = getAngleName(angle);
        for (Heading heading : Heading.values()) {
            if (heading.getId().equals(name)) {
                return heading;
            }
        }
        throw new IllegalStateException("No heading for angle=" + angle);
    }

    /** The walk animation headings; the id names the animation ("walk/45"). */
    public enum Heading {
        SIDE("0"),
        FRONT_45("45"),
        FRONT("90"),
        BACK_45("from_45"),
        BACK("from_90");

        private final String id;

        Heading(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
