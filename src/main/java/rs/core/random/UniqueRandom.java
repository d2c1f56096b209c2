package rs.core.random;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;
import kotlin.random.RandomKt;

import rs.core.App;

/**
 * Keeps a short history of returned values so that consecutive calls avoid repeating them.
 */
public final class UniqueRandom {
    private final int capacity;
    private final Random random;
    private List recent;

    public UniqueRandom(int capacity) {
        this.capacity = capacity;
        // The seed base plus this instance's hash code usually gives separate instances different
        // arguments.
        this.random = RandomKt.Random(App.getSeedBase() + this.hashCode());
        this.recent = new ArrayList<>();
    }

    public final int nextBelow(int until) {
        return this.nextInRange(0, until);
    }

    public final int nextInRange(int from, int until) {
        int value;
        // When every value in the range was returned recently, the oldest ones are forgotten.
        while (from < until && !this.recent.isEmpty() && this.countInRange(from, until) >= (long) until - from) {
            CollectionsKt.removeFirst(this.recent);
        }
        // Draws again until the value is not among the recently returned ones
        while(true) {
            // The loop ends only when a drawn value is not in recent.
            value = this.random.nextInt(from, until);
            if (!this.recent.contains(value)) {
                this.recent.add(value);
                // When recent grows past capacity, the oldest value is dropped.
                if (this.recent.size() > this.capacity) {
                    CollectionsKt.removeFirst(this.recent);
                }
                break;
            }
        }

        return value;
    }

    private int countInRange(int from, int until) {
        int count = 0;
        for (Object v : this.recent) {
            int i = (Integer) v;
            if (i >= from && i < until) {
                count++;
            }
        }
        return count;
    }
}
