/*
 * A signal that holds a current value: setValue stores the new value first and then fires it, even
 * when it equals the old one, and construction does not fire.
 */
package rs.lib.event;

import rs.core.event.FunctionSignal;

public final class ValueEvent extends FunctionSignal {
    private Object value;

    public ValueEvent(Object value) {
        super(false);
        this.value = value;
    }

    public final Object getValue() {
        return this.value;
    }

    public final void setValue(Object value) {
        this.value = value;
        fire(value);
    }
}
