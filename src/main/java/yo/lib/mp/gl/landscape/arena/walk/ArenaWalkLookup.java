/*
 * Looks up a per-leg point for a snapped walk angle in one of two tables, closestToDstMap or
 * afterDstMap. Each table is keyed first by the angle's Orientation and then by its Facing, giving
 * a LegPair. The LegPair's part for the leg index is combined with the octant's direction vector
 * through Point2.multiply. A missing table, entry or leg part yields null, and the setters keep
 * the given maps by reference.
 */
package yo.lib.mp.gl.landscape.arena.walk;

import java.util.Map;

import rs.lib.mp.math.Point2;
import yo.lib.mp.gl.landscape.arena.ArenaDirections;
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair;

public final class ArenaWalkLookup extends WalkParams {
    private Map closestToDstMap;
    private Map afterDstMap;

    public final Point2 getClosestToDstPoint(int angle, int legIndex) {
        // The angle must be a multiple of 45, since getOrientation and getFacing throw otherwise.
        ArenaDirections.Orientation orientation = ArenaDirections.INSTANCE.getOrientation(angle);
        ArenaDirections.Facing facing = ArenaDirections.INSTANCE.getFacing(angle);
        LegPair pair = null;
        Map map = this.closestToDstMap;
        if (map != null) {
            Map map2 = (Map) map.get(orientation);
            if (map2 != null) {
                pair = (LegPair) map2.get(facing);
            }
        }
        if (pair == null) {
            return null;
        }
        Point2 vector = (Point2) pair.getLegPart(legIndex);
        if (vector == null) {
            return null;
        }
        // Mirrored angles share one table entry and differ only here: 45 and 135 are both DIAGONAL
        // and FRONT, but take direction (1,1) and (-1,1).
        return vector.multiply(ArenaDirections.INSTANCE.getDirectionVector(angle));
    }

    /**
     * Same lookup as getClosestToDstPoint, read from afterDstMap.
     */
    public final Point2 getAfterDstPoint(int angle, int legIndex) {
        ArenaDirections.Orientation orientation = ArenaDirections.INSTANCE.getOrientation(angle);
        ArenaDirections.Facing facing = ArenaDirections.INSTANCE.getFacing(angle);
        LegPair pair = null;
        Map map = this.afterDstMap;
        if (map != null) {
            Map map2 = (Map) map.get(orientation);
            if (map2 != null) {
                pair = (LegPair) map2.get(facing);
            }
        }
        if (pair == null) {
            return null;
        }
        Point2 vector = (Point2) pair.getLegPart(legIndex);
        if (vector == null) {
            return null;
        }
        return vector.multiply(ArenaDirections.INSTANCE.getDirectionVector(angle));
    }

    public final void setClosestToDstMap(Map map) {
        this.closestToDstMap = map;
    }

    public final void setAfterDstMap(Map map) {
        this.afterDstMap = map;
    }

}
