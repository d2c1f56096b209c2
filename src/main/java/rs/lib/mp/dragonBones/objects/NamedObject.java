/*
 * Base for named data objects with a name, parent name, numeric id and type; dispose is an empty
 * hook that DisplayContainer.clearChildren calls and subclasses may override.
 */
package rs.lib.mp.dragonBones.objects;

public abstract class NamedObject {
    private String name;
    private String parentName;

    private int id;
    private int type;

    public void dispose() {
    }


    public final int getType() {
        return this.type;
    }

    public final int getId() {
        return this.id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setType(int id) {
        this.type = id;
    }

    public final void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public final void setId(int id) {
        this.id = id;
    }
}
