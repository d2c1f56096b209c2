/*
 * Maps a leg index to one of two stored parts; the one-argument constructor stores the same object
 * in both places.
 */
package yo.lib.mp.gl.landscape.parts.skeleton;

public final class LegPair {
    private final Object legPart2;
    private final Object legPart4;

    public LegPair(Object part2, Object part4) {
        this.legPart2 = part2;
        this.legPart4 = part4;
    }

    /**
     * Accepts only indexes 0 to 2; any other value, such as 3 or -1, throws IllegalStateException.
     */
    public final Object getLegPart(int leg) {
        Object part;
        // Legs 0 and 1 share the first part, leg 2 uses the second
        switch(leg) {
            case 0:
            case 1:
                part = this.legPart2;
                break;
            case 2:
                part = this.legPart4;
                break;
            default:
                throw new IllegalStateException(("Unexpected leg=" + leg));
        }

        return part;
    }

    /**
     * With a single part, every valid leg index returns that same object.
     */
    public LegPair(Object part) {
        this(part, part);
    }
}
