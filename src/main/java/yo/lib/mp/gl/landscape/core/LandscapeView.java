package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.gl.core.Projection2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.PixiStage;
import rs.lib.mp.pixi.StageRenderer;
import yo.lib.mp.gl.landscape.context.ContextDelta;
import yo.lib.mp.gl.landscape.cover.PrecipBox;
import yo.lib.mp.gl.landscape.sky.SkyPart;
import yo.lib.mp.gl.landscape.sky.model.SkyModel;
import yo.lib.mp.model.landscape.LandscapeTransform;
import yo.lib.mp.model.landscape.LandscapeViewInfo;
import yo.lib.mp.model.landscape.LandscapeViewManifest;

/**
 * One view of a landscape (a landscape may have a day and a night view): the part that holds the
 * view's display container and the parts that make up the scene: the sky, the land and, under
 * rootPart, the scene's own parts. Its content is laid out at the landscape's view size, scaled by
 * computeContentScale and moved by a transform.
 */
public class LandscapeView extends LandscapePart {
    protected final LandscapeViewInfo viewInfo;
    private final DisplayObjectContainer content = new DisplayObjectContainer();
    public final SkyPart skyPart = new SkyPart();
    public final LandPart landPart = new LandPart();
    public final LandscapePart rootPart = new LandscapePart();
    private Projection2 projector;
    private HorizonLine horizonLine;
    private float contentWidth = Float.NaN;
    private float contentHeight = Float.NaN;
    private float contentScale = 1f;
    private float nearDistance = Float.NaN;
    private float parallaxScale = 1f;
    private float parallaxFar = Float.NaN;
    private float parallaxNear = Float.NaN;
    private LandscapeTransform currentTransform;
    private LandscapeTransform targetTransform;
    private float transformSpeed;
    private Runnable transformCallback;
    private float horizonTilt;
    private float bottomOffset;
    private float coverScale = 1f;
    private float scaleFactor = 1f;
    private float fixedHorizonY = Float.NaN;
    protected boolean sunGlowEnabled = true;
    private final LandscapeTransform defaultTransform = new LandscapeTransform();
    /**
     * How the view's pseudo z maps to the depth its colours are picked at.
     */
    public final ViewDepth depthInfo = new ViewDepth();

    public static class ViewDepth {
        /**
         * Pseudo z over this is the depth; at 1 a particle is coloured like a creature at the same
         * world z (pseudo z is set from world z).
         */
        public float pseudoZScale = 1f;
    }

    /**
     * The landscape's own view: its manifest's default view, or a plain default view when the
     * landscape comes with no manifest (a built-in scene).
     */
    public LandscapeView(Landscape landscape) {
        this(landscape, landscape.getInfo() != null && landscape.getInfo().getHasManifest()
            ? landscape.getInfo().getManifest().getDefaultView() : new LandscapeViewInfo(null, new LandscapeViewManifest()));
    }

    public LandscapeView(Landscape landscape, LandscapeViewInfo viewInfo) {
        super("view");
        this.landscape = landscape;
        // The scene's parts under rootPart take the landscape when added, for their preload.
        rootPart.landscape = landscape;
        this.viewInfo = viewInfo;
        content.setName("view");
    }

    public LandscapeViewInfo getViewInfo() {
        if (viewInfo == null) throw new IllegalStateException("view info is null");
        return viewInfo;
    }

    @Override
    public DisplayObject getContent() {
        return content;
    }

    @Override
    public DisplayObjectContainer getContainer() {
        return content;
    }

    /**
     * The sky, the land, the scene's parts and the rain and snow in front of them, in this drawing
     * order.
     */
    @Override
    protected void doInit() {
        add(skyPart);
        add(landPart);
        add(rootPart);
        add(new PrecipBox(getContext()));
    }

    /**
     * The landscape calls it when the view is shown on a screen.
     */
    public void onActivated() {
    }

    /**
     * Runs before each context change reaches the view's parts.
     */
    protected void onContextUpdate() {
    }

    @Override
    public void contextChange(ContextDelta delta) {
        if (!isAttached()) return;
        onContextUpdate();
        super.contextChange(delta);
    }

    /**
     * Whether the view shows its sky part; a photo view hides it when its photo has no sky mask.
     */
    public boolean isSkyVisible() {
        return skyPart.isVisible();
    }

    public SkyModel getSkyModel() {
        return skyPart.getClassicSky().getSkyModel();
    }

    /**
     * The colour that tints the view's ground: the context's ambient colour, 0xRRGGBB.
     */
    public int getTintColor() {
        return getContext().sky.getColor();
    }

    public StageRenderer getRenderer() {
        return getLandscape().getRenderer();
    }

    @Override
    public PixiStage getStage() {
        return getRenderer().getStage();
    }

    /**
     * The view size in pixels, -1 until the landscape is given one.
     */
    public int getWidthPx() {
        return getLandscape().getViewWidth();
    }

    public int getHeightPx() {
        return getLandscape().getLastViewHeight();
    }

    public float getWidth() {
        return getLandscape().getViewWidth();
    }

    public float getHeight() {
        return getLandscape().getLastViewHeight();
    }

    public float getContentWidth() {
        return contentWidth;
    }

    public void setContentWidth(float value) {
        contentWidth = value;
    }

    public float getContentHeight() {
        return contentHeight;
    }

    public void setContentHeight(float value) {
        contentHeight = value;
    }

    public float getLandWidth() {
        return Float.isNaN(contentWidth) ? getWidth() : contentWidth * contentScale;
    }

    public float getLandHeight() {
        return Float.isNaN(contentHeight) ? getHeight() : contentHeight * contentScale;
    }

    /**
     * Scale of the scene's vector art for the current view size.
     */
    @Override
    public float getVectorScale() {
        return contentScale;
    }

    public float getPixelScale() {
        return contentScale;
    }

    public void setContentScale(float value) {
        contentScale = value;
    }

    /**
     * The scene's art scale: a factor on the content scale that fits the view.
     */
    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float value) {
        scaleFactor = value;
    }

    /**
     * Device pixels per density-independent pixel.
     */
    public float getPixelRatio() {
        return rs.core.system.DeviceInfo.getDpi() / 160f;
    }

    /**
     * Fits the content's height to the view; a view without content size keeps scale 1.
     */
    protected float computeContentScale(float ratio, float width, float height) {
        if (Float.isNaN(contentHeight) || contentHeight == 0f) return 1f;
        return height / contentHeight;
    }

    public float getHorizonY() {
        if (horizonLine != null) return horizonLine.getMinY() * contentScale;
        if (!Float.isNaN(fixedHorizonY)) return fixedHorizonY * contentScale;
        return getHeight();
    }

    /**
     * Whether the view has a horizon: a horizon line or a fixed horizon y.
     */
    public boolean getHasHorizon() {
        return horizonLine != null || !Float.isNaN(fixedHorizonY);
    }

    /**
     * The horizon at a fixed y of the content, for a view without a horizon line.
     */
    public void setHorizonY(float value) {
        fixedHorizonY = value;
    }

    /**
     * The pan of the view's default transform, in pixels.
     */
    public void setOffset(float x, float y) {
        defaultTransform.getPan().getData()[0] = x;
        defaultTransform.getPan().getData()[1] = y;
    }

    /**
     * The scale of the view's default transform.
     */
    public float getZoom() {
        return defaultTransform.getScale();
    }

    public void setZoom(float value) {
        defaultTransform.setScale(value);
    }

    public void setHorizonLine(HorizonLine value) {
        horizonLine = value;
    }

    /**
     * The parallax span of the view's layers: the far layers move by far units, the near by near;
     * a scene's setting that nothing in the tree reads yet.
     */
    public void setParallaxRange(float far, float near) {
        parallaxFar = far;
        parallaxNear = near;
    }

    public float getParallaxFar() {
        return parallaxFar;
    }

    public float getParallaxNear() {
        return parallaxNear;
    }

    /** How world depth scales to the depth colours are picked at (depthInfo's pseudo z scale). */
    public float getDepthScale() {
        return depthInfo.pseudoZScale;
    }

    public void setDepthScale(float value) {
        depthInfo.pseudoZScale = value;
    }

    /** The distance at which the scene's layers stand at their own scale (the near distance). */
    public float getBaseDistance() {
        return getNearDistance();
    }

    public void setBaseDistance(float value) {
        setNearDistance(value);
    }

    public void setNearDistance(float value) {
        nearDistance = value;
    }

    public float getNearDistance() {
        return nearDistance;
    }

    public void setParallaxScale(float value) {
        parallaxScale = value;
    }

    /**
     * Shifts the view by a motion sensor's x and y (SensorParallaxController). Views without a
     * parallax layer stay still.
     */
    public void applyParallax(float x, float y) {
    }

    public float getParallaxScale() {
        return parallaxScale;
    }

    public Projection2 getProjector() {
        return projector;
    }

    public boolean hasProjector() {
        return projector != null;
    }

    public Projection2 requireProjector() {
        if (projector == null) throw new IllegalStateException("view has no projector");
        return projector;
    }

    public void setProjector(Projection2 value) {
        projector = value;
    }

    /**
     * The share of the land's own colour at a point of the screen, 0 where the point shows sky;
     * 0 for a view without a mask of its land (as a photo view without one answers).
     */
    public float getAlphaAtPoint(float x, float y) {
        return 0f;
    }

    /**
     * How much of a sun disc of the given radius at (x, y) on the screen shows over the land,
     * from 1 (all sky) to 0 (hidden): the mean sky share at its centre and at four points half
     * its radius away.
     */
    public float computeSunVisibility(float x, float y, float radius) {
        float r = radius / 2f;
        float land = getAlphaAtPoint(x, y) + getAlphaAtPoint(x - r, y) + getAlphaAtPoint(x + r, y)
            + getAlphaAtPoint(x, y - r) + getAlphaAtPoint(x, y + r);
        return 1f - land / 5f;
    }

    /**
     * Whether a sun glow shows over this view's sky; on unless a view type turns it off.
     */
    public boolean isSunGlowEnabled() {
        return sunGlowEnabled;
    }

    /**
     * The horizontal scroll of the content: the current transform's pan x in pixels.
     */
    public float getScrollOffset() {
        return getCurrentTransform().getPan().getX();
    }

    /**
     * Scrolls the land across the view: 0 shows its left edge, 1 its right edge (a wallpaper
     * follows the home screen's page this way).
     */
    public void setHorizontalPosition(float position) {
        float span = getLandWidth() - getWidth();
        getCurrentTransform().getPan().getData()[0] = span > 0 ? -span * position : 0f;
        updateTransform();
    }

    /**
     * A scene's setting of its horizon tilt; nothing in the tree reads it yet.
     */
    public void setHorizonTilt(float value) {
        horizonTilt = value;
    }

    /**
     * A scene's setting of its bottom offset; nothing in the tree reads it yet.
     */
    public float getBottomOffset() {
        return bottomOffset;
    }

    public void setBottomOffset(float value) {
        bottomOffset = value;
    }

    /**
     * A scene's setting of the scale of its rain and snow cover; nothing in the tree reads it yet.
     */
    public void setCoverScale(float value) {
        coverScale = value;
    }

    public LandscapeTransform getCurrentTransform() {
        if (currentTransform == null) currentTransform = getDefaultTransform();
        return currentTransform;
    }

    /** The screen point of the world's origin under the view's projector. */
    public rs.lib.mp.math.Point2 getOriginPoint() {
        return requireProjector().worldToScreen(new rs.lib.mp.math.Point2(0f, 0f));
    }

    public LandscapeTransform getTransform() {
        return getCurrentTransform();
    }

    public void setTransform(LandscapeTransform transform) {
        applyTransform(transform);
    }

    public LandscapeTransform getDefaultTransform() {
        return new LandscapeTransform(defaultTransform);
    }

    public boolean getCanAnimateTransform() {
        return true;
    }

    /**
     * null puts the default transform back.
     */
    public void applyTransform(LandscapeTransform transform) {
        targetTransform = null;
        currentTransform = transform != null ? new LandscapeTransform(transform) : getDefaultTransform();
        updateTransform();
    }

    /**
     * Moves the transform to target by speed of the way per millisecond of the landscape's ticks.
     */
    public void animateTransform(LandscapeTransform target, float speed, Runnable callback) {
        if (target == null) target = getDefaultTransform();
        targetTransform = new LandscapeTransform(target);
        transformSpeed = speed;
        transformCallback = callback;
    }

    public boolean isAnimating() {
        return targetTransform != null;
    }

    /**
     * Advances an animated transform by dt milliseconds.
     */
    public void tickTransform(long dt) {
        LandscapeTransform target = targetTransform;
        if (target == null) return;
        LandscapeTransform current = getCurrentTransform();
        float k = Math.min(1f, transformSpeed * dt);
        current.setScale(current.getScale() + (target.getScale() - current.getScale()) * k);
        float[] pan = current.getPan().getData();
        float[] targetPan = target.getPan().getData();
        pan[0] += (targetPan[0] - pan[0]) * k;
        pan[1] += (targetPan[1] - pan[1]) * k;
        if (k >= 1f || (Math.abs(target.getScale() - current.getScale()) < 0.0001f
            && Math.abs(targetPan[0] - pan[0]) < 0.5f && Math.abs(targetPan[1] - pan[1]) < 0.5f)) {
            current.assign(target);
            targetTransform = null;
            Runnable callback = transformCallback;
            transformCallback = null;
            if (callback != null) callback.run();
        }
        updateTransform();
    }

    /**
     * Puts the current transform on the content: scale around the bottom centre, then pan.
     */
    public void updateTransform() {
        LandscapeTransform transform = getCurrentTransform();
        float scale = transform.getScale();
        float[] pan = transform.getPan().getData();
        content.setScaleX(scale);
        content.setScaleY(scale);
        content.setX(getWidth() / 2f * (1 - scale) + pan[0]);
        content.setY(getHeight() * (1 - scale) + pan[1]);
    }

    @Override
    protected void doLayout() {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        contentScale = computeContentScale(width / height, width, height) * scaleFactor;
        updateTransform();
    }
}
