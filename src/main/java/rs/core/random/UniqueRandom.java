package rs.core.random;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.r;
import kotlin.random.d;

import rs.core.App;

/**
 * Keeps a short history of returned values so that consecutive calls avoid repeating them.
 */
public final class UniqueRandom {
    private final int capacity;
    private final d random;
    private List recent;

    public UniqueRandom(int capacity) {
        this.capacity = capacity;
        // The seed base plus this instance's hash code usually gives separate instances different
        // arguments.
        this.random = kotlin.random.e.a(App.getSeedBase() + this.hashCode());
        this.recent = new ArrayList<>();
    }

    public final int nextBelow(int until) {
        return this.nextInRange(0, until);
    }

    public final int nextInRange(int from, int until) {
        int value;
        // Draws again until the value is not among the recently returned ones
        while(true) {
            // The loop ends only when a drawn value is not in recent.
            value = this.random.l(from, until);
            if (!this.recent.contains(value)) {
                this.recent.add(value);
                // When recent grows past capacity, r.J is applied to it.
                if (this.recent.size() > this.capacity) {
                    r.J(this.recent);
                }
                break;
            }
        }

        return value;
    }
}
