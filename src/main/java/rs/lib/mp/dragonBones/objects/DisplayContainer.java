/*
 * Base for containers of NamedObject children, with a capacity value and a scale that defaults to
 * 1. addChild rejects null and duplicate children with IllegalStateException, and clearChildren
 * disposes each child before emptying the list.
 */
package rs.lib.mp.dragonBones.objects;

import java.util.ArrayList;

public abstract class DisplayContainer {
    private ArrayList children = new ArrayList();
    private float scale = 1.0f;

    private int capacity;

    public final void addChild(NamedObject namedObject) {
        if (namedObject == null) {
            throw new IllegalStateException("ArgumentError");
        } else if (this.children.indexOf(namedObject) != -1) {
            throw new IllegalStateException("ArgumentError");
        } else {
            this.children.add(namedObject);
        }
    }

    public void clearChildren() {
        int size = this.children.size();

        for (int loop = 0; loop < size; loop++) {
            ((NamedObject) this.children.get(loop)).dispose();
        }
        this.children.clear();
    }

    public final int getCapacity() {
        return this.capacity;
    }

    /**
     * Returns the live list, so changes made through it skip addChild's checks.
     */
    public final ArrayList getChildren() {
        return this.children;
    }

    public final void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public final void setScale(float f) {
        this.scale = f;
    }
}
