/*
 * Wraps one int that is set at construction and can only be read afterwards.
 */
package rs.core.unit;

public final class Dimension {
    private int value;

    public Dimension(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
