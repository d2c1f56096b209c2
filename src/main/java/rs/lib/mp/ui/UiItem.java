package rs.lib.mp.ui;

import kotlin.jvm.functions.Function1;

/**
 * Generic UI item to be implemented by UI widgets.
 */
abstract public class UiItem {

    /**
     * Optional dialog buttons at the start and end of the item; both are null until set.
     */
    private DialogButton start;
    private DialogButton end;
    /**
     * Optional callback for the item; it is null until set.
     */
    private Function1 action;
    /**
     * Optional item name.
     */
    private String name;
    /**
     * Optional UI item description.
     */
    private String description;

    /**
     * Items start enabled.
     */
    private boolean enabled = true;

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final String getDescription() {
        return this.description;
    }

    public final Function1 getAction() {
        return this.action;
    }

    public final DialogButton getStart() {
        return this.start;
    }

    public final DialogButton getEnd() {
        return this.end;
    }

    public final String getName() {
        return this.name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setAction(Function1 action) {
        this.action = action;
    }


    public final void setStart(DialogButton start) {
        this.start = start;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Called when there is a need to refresh the state of the UI item.
     */
    public abstract void update();

    /**
     * Subclasses draw the item here; update() refreshes its state.
     */
    public abstract void render();
}
