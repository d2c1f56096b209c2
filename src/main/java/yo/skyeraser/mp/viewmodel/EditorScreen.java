/*
 * Lists the sky editor's screens; each one carries a short string id that getId returns.
 */
package yo.skyeraser.mp.viewmodel;

public enum EditorScreen {
    ERASER_CHOICE("choice"), 
    SKY_EDITOR("editor"),
    HORIZON_LEVEL("level"),
    OUTLINE("outline"), 
    ROTATE("rotate"), 
    CROP("crop"), 
    PROPERTIES("props");

    private final String id;

    EditorScreen(String id) {
        this.id = id;
    }

    public final String getId() {
        return id;
    }
}
