/*
 * Mutable description of a skeleton: a name, a title, walk parameters and a nested flags object,
 * each filled in through setters after construction. Every field starts null, so the getters can
 * return null until the matching setter has run; requireFlags is the checked way to read flags.
 * The nested SkeletonFlags holds four booleans: enabled starts true and the other three start
 * false.
 */
package yo.lib.mp.gl.landscape.parts.skeleton;

import yo.lib.mp.gl.landscape.arena.walk.WalkParams;

public final class SkeletonDescriptor {
    private String name;
    private String title;
    private WalkParams walkPart;
    /**
     * Stays null until setFlags is called, and getFlags returns it unchecked.
     */
    private SkeletonDescriptor.SkeletonFlags flags;

    public final String getName() {
        return this.name;
    }

    public final String getTitle() {
        return this.title;
    }

    public final WalkParams getWalkPart() {
        return this.walkPart;
    }

    public final SkeletonDescriptor.SkeletonFlags getFlags() {
        return this.flags;
    }

    /**
     * Throws IllegalStateException when setFlags has never been called, where getFlags would
     * return null.
     */
    public final SkeletonDescriptor.SkeletonFlags requireFlags() {
        SkeletonDescriptor.SkeletonFlags flags = this.flags;
        if (flags == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            return flags;
        }
    }

    /** The skeleton's folder (its name), where its head and hand tracks stand. */
    public final String getPath() {
        // Reads the same field as getName, so setName changes the path as well.
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setWalkPart(WalkParams walkPart) {
        this.walkPart = walkPart;
    }

    public final void setFlags(SkeletonDescriptor.SkeletonFlags flags) {
        this.flags = flags;
    }

    /**
     * Holds four booleans. hidden can be set here but has no getter, while enabled, flipped and
     * interpolated each have both a getter and a setter.
     */
    public static final class SkeletonFlags {
        private boolean enabled = true;
        private boolean hidden;

        public final boolean getEnabled() {
            return this.enabled;
        }

        public final void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** Set by a profile's builder (the mushroom walk); nothing reads it yet. */
        private boolean flipped;

        /** Set by a profile's builder (the mushroom walk); nothing reads it yet. */
        private boolean interpolated;

        public final boolean getFlipped() {
            return this.flipped;
        }

        public final void setFlipped(boolean flipped) {
            this.flipped = flipped;
        }

        public final boolean getInterpolated() {
            return this.interpolated;
        }

        public final void setInterpolated(boolean interpolated) {
            this.interpolated = interpolated;
        }
    }
}
