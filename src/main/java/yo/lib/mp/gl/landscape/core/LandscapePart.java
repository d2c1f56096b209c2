package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;

import rs.core.task.CompositeTask;
import rs.core.task.Task2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.PixiStage;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.sound.SoundManager;
import yo.lib.mp.gl.landscape.context.ContextDelta;
import yo.lib.mp.gl.landscape.context.LandscapeContext;

/**
 * One piece of a landscape scene, in a tree of parts under a landscape view.
 * <p>
 * On attach a part finds its display object by name in its parent's container; when the scene has
 * none, a part that makes its own content (getContent) adds it there, before the child named boxId
 * when there is one. While attached, the part follows the landscape context (doContextChange) and
 * the play state (doPlay).
 * <p>
 * Hooks, in the order they run: doInit (once, on the first attach, after the display object is
 * found), doAttach, doStart (after the children are attached), doContextChange, doPlay, doLayout, doSpecialEvent, doDetach, onDispose.
 */
public class LandscapePart {
    public String name;
    /**
     * Name of the display object in the parent's container that the part's own content is put
     * before.
     */
    protected String boxId;
    public LandscapePart parent;
    public ArrayList<LandscapePart> children = new ArrayList<>();
    public Landscape landscape;
    /**
     * The container the part's children and content go to; found from dob on attach unless given.
     */
    public DisplayObjectContainer root;
    protected DisplayObject dob;
    private float width = Float.NaN;
    private boolean ownContent;
    private float distance = Float.NaN;
    private float scale = 1f;
    private float positionX = Float.NaN;
    private float limit = Float.NaN;
    private float parallaxDistance = Float.NaN;
    private float positionY = Float.NaN;
    private float z = Float.NaN;
    private Boolean interactive;
    private boolean attached;
    private boolean active;
    private boolean ready;
    private boolean play;
    private boolean initialized;
    private boolean disposed;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean groundLayer;
    private String overrideName;
    private boolean nameOverridden;
    /** What the part itself loaded before the landscape was shown (createPreloadTask). */
    private Task2 ownPreload;

    public LandscapePart() {
        this(null, null);
    }

    public LandscapePart(String name) {
        this(name, null);
    }

    public LandscapePart(String name, String boxId) {
        this.name = name;
        this.boxId = boxId;
    }

    /**
     * Adding a part that is already this part's child does nothing.
     */
    public void add(LandscapePart part) {
        if (part.parent == this) return;
        if (part.parent != null) throw new IllegalStateException("part already has a parent, name=" + part.name);
        part.parent = this;
        if (part.landscape == null) part.landscape = landscape;
        children.add(part);
        if (attached && hasScene()) {
            part.attach();
            part.setPlay(play);
        }
    }

    public void remove(LandscapePart part) {
        if (part.parent != this) return;
        if (part.attached) part.detach();
        children.remove(part);
        part.parent = null;
    }

    public void attach() {
        if (attached) return;
        // A part whose own load failed (its art is missing) has nothing to show, and stays out.
        if (ownPreload != null && ownPreload.getError() != null) return;
        if (parent != null && landscape == null) landscape = parent.landscape;
        findDob();
        initialize();
        attached = true;
        active = true;
        doAttach();
        if (hasScene()) for (int i = 0; i < children.size(); i++) children.get(i).attach();
        ready = true;
        doStart();
    }

    /**
     * Whether the children can find their display objects now: a sprite tree book's children wait
     * for its page, and attach when it comes.
     */
    protected boolean hasScene() {
        return true;
    }

    /**
     * Builds the part (doInit) once; attach does it when nobody did before, and a part that must
     * create its preload task before it is attached calls it first.
     */
    public void initialize() {
        if (initialized) return;
        initialized = true;
        doInit();
    }

    public void detach() {
        if (!attached) return;
        for (int i = children.size() - 1; i >= 0; i--) children.get(i).detach();
        doDetach();
        attached = false;
        active = false;
        ready = false;
        if (ownContent && dob != null && dob.parent != null) dob.parent.removeChild(dob);
    }

    public void dispose() {
        if (disposed) return;
        detach();
        removeAll();
        // A part never built (its scene page didn't come) has nothing of its own to dispose.
        if (initialized) onDispose();
        if (parent != null) parent.remove(this);
        disposed = true;
    }

    /**
     * Disposes the child parts; each child's dispose takes it off this part's children.
     */
    public void removeAll() {
        while (!children.isEmpty()) children.get(children.size() - 1).dispose();
    }

    /**
     * The sprite tree this part's scene is built from: the tree of the nearest page above it.
     */
    protected SpriteTree findSpriteTree() {
        return parent != null ? parent.findSpriteTree() : null;
    }

    /**
     * A new display object, with its descendants, of the named symbol of the scene's sprite tree;
     * null when there is no tree or no such symbol.
     */
    public DisplayObject findDob(String name) {
        SpriteTree tree = findSpriteTree();
        return tree != null ? tree.findDisplayObject(name) : null;
    }

    /**
     * A new display object of the named symbol alone, its children loaded later; null when there
     * is no tree or no such symbol.
     */
    public DisplayObject createDob(String name) {
        SpriteTree tree = findSpriteTree();
        return tree != null ? tree.createDisplayObject(name) : null;
    }

    private void findDob() {
        if (root != null) return;
        DisplayObjectContainer parentContainer = parent != null ? parent.getContainer() : null;
        DisplayObject found = null;
        String lookupName = nameOverridden ? overrideName : name;
        if (lookupName != null && parentContainer != null) found = findByPath(parentContainer, lookupName);
        ownContent = false;
        if (found == null) {
            found = getContent();
            if (found != null && parentContainer != null && found.parent == null) {
                ownContent = true;
                DisplayObject box = boxId != null ? parentContainer.getChildByNameOrNull(boxId) : null;
                if (box != null) {
                    parentContainer.addChildAt(found, parentContainer.getChildren().indexOf(box));
                } else {
                    parentContainer.addChild(found);
                }
            }
        }
        dob = found;
        if (dob != null && !Float.isNaN(positionX)) dob.setX(positionX);
        if (dob != null && !Float.isNaN(positionY)) dob.setY(positionY);
        if (dob != null && !Float.isNaN(z)) dob.setPseudoZ(z);
        if (dob != null && interactive != null) dob.setInteractive(interactive);
        if (dob != null && !visible) dob.setVisible(false);
        if (dob != null && name != null) onUpdateName();
    }

    /** A child by its name, or by names separated by "/" (oriental's "water_mc/waterPart_mc"). */
    private static DisplayObject findByPath(DisplayObjectContainer container, String path) {
        DisplayObject found = container;
        for (String part : path.split("/")) {
            if (!(found instanceof DisplayObjectContainer)) return null;
            found = ((DisplayObjectContainer) found).getChildByNameOrNull(part);
        }
        return found;
    }

    /**
     * Context changes reach the attached parts of a landscape from the top down.
     */
    public void contextChange(ContextDelta delta) {
        if (!attached) return;
        doContextChange(delta);
        for (int i = 0; i < children.size(); i++) children.get(i).contextChange(delta);
    }

    public void layout() {
        if (!attached) return;
        doLayout();
        for (int i = 0; i < children.size(); i++) children.get(i).layout();
    }

    /**
     * Offers a debug event to this attached part and then its children; true once one of them took it.
     */
    public boolean specialEvent(String name) {
        if (!attached) return false;
        if (doSpecialEvent(name)) return true;
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).specialEvent(name)) return true;
        }
        return false;
    }

    /**
     * What this part and its children load before the landscape is shown; null when nothing.
     */
    public Task2 collectPreloadTask() {
        CompositeTask task = null;
        // Parts made in their parent's constructor take the landscape here, as attach gives it.
        if (parent != null && landscape == null) landscape = parent.landscape;
        Task2 own = createPreloadTask();
        ownPreload = own;
        if (own != null) {
            task = new CompositeTask();
            task.add(own);
        }
        for (int i = 0; i < children.size(); i++) {
            Task2 childTask = children.get(i).collectPreloadTask();
            if (childTask == null) continue;
            if (task == null) task = new CompositeTask();
            task.add(childTask);
        }
        return task;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        if (attached) doPlay(value);
        for (int i = 0; i < children.size(); i++) children.get(i).setPlay(value);
    }

    public boolean isPlay() {
        return play;
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean value) {
        if (active == value) return;
        active = value;
        onActiveChanged(value);
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        if (dob != null) dob.setVisible(value);
        onVisibilityChanged(value);
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float value) {
        distance = value;
    }

    public float getDistanceMeters() {
        return distance;
    }

    /**
     * The far distance of the part's area (meters); ground parts tint their far edge for it.
     */
    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float value) {
        scale = value;
    }

    /**
     * Places the part's display object at x in its parent's units: now, or once it is found.
     */
    public void setPositionX(float value) {
        positionX = value;
        if (dob != null) dob.setX(value);
    }

    public void setPositionY(float value) {
        positionY = value;
        if (dob != null) dob.setY(value);
    }

    /**
     * The depth the part's display object is sorted by among a street's actors (its pseudo z): set
     * now, or once the object is found.
     */
    public float getZ() {
        return z;
    }

    public void setZ(float value) {
        z = value;
        if (dob != null) dob.setPseudoZ(value);
    }

    /**
     * Whether the part's display object takes taps (an interactive container catches the taps on
     * all its pictures): set now, or once the object is found; unset, the scene file decides.
     */
    public boolean isInteractive() {
        return interactive != null ? interactive : dob != null && dob.isInteractive();
    }

    public void setInteractive(boolean value) {
        interactive = value;
        if (dob != null) dob.setInteractive(value);
    }

    /**
     * A scene's setting of the part's limit; nothing in the tree reads it yet.
     */
    public float getLimit() {
        return limit;
    }

    public void setLimit(float value) {
        limit = value;
    }

    /**
     * A scene's mark of a ground layer (the land the actors stand on); nothing in the tree reads it yet.
     */
    public boolean isGroundLayer() {
        return groundLayer;
    }

    public void setGroundLayer(boolean value) {
        groundLayer = value;
    }

    /**
     * The name of the scene object the part takes as its own, in place of its name; null makes the
     * part look up none and show its own content.
     */
    public void setOverrideName(String value) {
        overrideName = value;
        nameOverridden = true;
    }

    /**
     * A scene's setting of the distance its parallax moves at; nothing in the tree reads it yet.
     */
    public void setParallaxDistance(float value) {
        parallaxDistance = value;
    }

    public void updateDistance() {
        if (dob != null) dob.setDistanceMeters(distance);
    }

    public DisplayObject getDob() {
        return dob;
    }

    public void setDob(DisplayObject value) {
        dob = value;
    }

    public DisplayObject requireDob() {
        if (dob == null) throw new IllegalStateException("dob is null, name=" + name);
        return dob;
    }

    /**
     * The part's own container when its display object is one, else its parent's.
     */
    public DisplayObjectContainer getContainer() {
        if (root != null) return root;
        if (dob instanceof DisplayObjectContainer) return (DisplayObjectContainer) dob;
        if (parent != null) return parent.getContainer();
        throw new IllegalStateException("part has no container, name=" + name);
    }

    public Landscape getLandscape() {
        if (landscape == null) throw new IllegalStateException("landscape is null, name=" + name);
        return landscape;
    }

    public LandscapeView getLandscapeView() {
        LandscapePart p = this;
        while (p != null) {
            if (p instanceof LandscapeView) return (LandscapeView) p;
            p = p.parent;
        }
        throw new IllegalStateException("part is not under a landscape view, name=" + name);
    }

    public LandscapeView getView() {
        return getLandscapeView();
    }

    public LandscapeContext getContext() {
        return getLandscape().getContext();
    }

    public LandscapeContext getLandscapeContext() {
        return getContext();
    }

    public SoundManager getSoundManager() {
        return getContext().soundManager;
    }

    public PixiStage getStage() {
        return getContext().getStage();
    }

    public float getVectorScale() {
        return getLandscapeView().getVectorScale();
    }

    /**
     * Tints a display object of the part with the context's light and fog at the given distance.
     */
    public void applyColorTransform(DisplayObject dob, float distance) {
        applyColorTransform(dob, distance, "ground");
    }

    public void applyColorTransform(DisplayObject dob, float distance, String type) {
        getContext().findColorTransform(dob.requestColorTransform(), distance, type, 0xffffff);
        dob.applyColorTransform();
    }

    /**
     * Content the part makes itself, added to its parent's container when the scene holds no
     * display object of the part's name.
     */
    public DisplayObject getContent() {
        return null;
    }

    /**
     * What the part loads before the landscape is shown; null when it needs nothing.
     */
    public Task2 createPreloadTask() {
        return null;
    }

    protected void doInit() {
    }

    protected void doAttach() {
    }

    protected void doStart() {
    }

    protected void doDetach() {
    }

    protected void onDispose() {
    }

    protected void doContextChange(ContextDelta delta) {
    }

    protected void doPlay(boolean play) {
    }

    protected void doLayout() {
    }

    protected boolean doSpecialEvent(String name) {
        return false;
    }

    protected void onUpdateName() {
    }

    protected void onActiveChanged(boolean value) {
    }

    protected void onVisibilityChanged(boolean value) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", name=" + name;
    }
}
