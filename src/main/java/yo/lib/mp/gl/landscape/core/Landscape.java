package yo.lib.mp.gl.landscape.core;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import rs.core.event.DeltaEvent;
import rs.core.event.FunctionSignal;
import rs.core.event.ObjectEventListener;
import rs.core.event.UnitSignal;
import rs.core.task.CompositeTask;
import rs.core.task.Task2;
import rs.core.task.TaskEvent;
import rs.lib.mp.gl.core.Projection2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.KeyEvent2;
import rs.lib.mp.pixi.StageRenderer;
import rs.lib.mp.pixi.TextFormat;
import rs.lib.mp.pixi.TextureAtlasLoadTask;
import yo.lib.mp.gl.landscape.context.ContextDelta;
import yo.lib.mp.gl.landscape.context.LandscapeContext;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.NativeLandscapeIds;
import yo.lib.mp.model.landscape.ui.LandscapeAction;

/**
 * A landscape scene: a display container that holds its views, and the parts under them, for one
 * landscape info. initialize builds it (doInit), attach puts its current view and parts to work,
 * and while attached the landscape context's changes reach every attached part.
 */
public abstract class Landscape extends DisplayObjectContainer {
    private static boolean simplified = false;

    protected LandscapeContext context;
    protected LandscapeInfo info;
    /**
     * Holds the views; its container is this landscape's "root" child. The landscape attaches and
     * detaches the shown view itself.
     */
    public LandscapeRootLayer views;
    protected LandscapeView view;
    /**
     * The colours the landscape offers to the system wallpaper.
     */
    public final WallpaperColorsHolder renderQueue = new WallpaperColorsHolder();
    /**
     * Fires when another view is shown.
     */
    public final UnitSignal onViewChange = new UnitSignal();
    public final FunctionSignal<Boolean> onPlayChange = new FunctionSignal<>(false);
    /**
     * Requests of the landscape to the screen that shows it.
     */
    public final FunctionSignal<LandscapeNestEvent> changeEvent = new FunctionSignal<>(false);
    /**
     * Fires when the actions the landscape offers change (a new season's actions).
     */
    public final UnitSignal onRenderedChange = new UnitSignal();
    /**
     * Loads the landscape's own ui atlas (its action icons) with its preload tasks; null when it
     * has none.
     */
    protected TextureAtlasLoadTask stage2;
    private final ArrayList<Task2> tasks = new ArrayList<>();
    private boolean initialised;
    private boolean attached;
    private boolean active;
    private boolean play;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private int overrideViewHeight = -1;
    /**
     * The id of the landscape's promotional shots (a key of PromoCities' city names).
     */
    private String shotId;

    private final ObjectEventListener<DeltaEvent> contextListener = new ObjectEventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent value) {
            ContextDelta delta = (ContextDelta) value.delta;
            if (view != null) view.contextChange(delta);
            onContextUpdate();
        }
    };

    public static boolean isSimplified() {
        return simplified;
    }

    public static void setSimplified(boolean value) {
        simplified = value;
    }

    public void initialize(LandscapeContext context, LandscapeInfo info) {
        if (initialised) throw new IllegalStateException("landscape already initialised");
        this.context = context;
        this.info = info;
        views = new LandscapeRootLayer(this);
        initialised = true;
        doInit();
    }

    public boolean isInitialised() {
        return initialised;
    }

    public LandscapeContext getContext() {
        if (context == null) throw new IllegalStateException("landscape is not initialised");
        return context;
    }

    public LandscapeInfo getInfo() {
        return info;
    }

    public void setInfo(LandscapeInfo value) {
        info = value;
    }

    public LandscapeInfo requireInfo() {
        if (info == null) throw new IllegalStateException("landscape info is null");
        return info;
    }

    /**
     * The landscape's asset folder, landscape/&lt;shortId&gt;.
     */
    public String getDirUrl() {
        return "landscape/" + NativeLandscapeIds.INSTANCE.findShortId(requireInfo().getId());
    }

    /** The landscape's asset folder (see getDirUrl). */
    public String getLandscapePath() {
        return getDirUrl();
    }

    public StageRenderer getRenderer() {
        return getContext().renderer;
    }

    public LandscapeView getView() {
        if (view == null) throw new IllegalStateException("landscape has no view");
        return view;
    }

    /**
     * Makes view the shown one; the previous view is taken off, not disposed.
     */
    public void setView(LandscapeView value) {
        if (view == value) return;
        LandscapeView old = view;
        if (old != null) views.remove(old);
        view = value;
        views.add(value);
        if (attached) {
            value.attach();
            value.setPlay(play);
            value.layout();
        }
        onViewChange.fire();
    }

    public void attach() {
        if (attached) return;
        attached = true;
        getContext().changeEvent.addListener(contextListener);
        onAttach();
        views.attach();
        if (view != null) {
            view.attach();
            view.setPlay(play);
            view.layout();
        }
        onAttached();
    }

    public void afterAttach() {
    }

    public void detach() {
        if (!attached) return;
        getContext().changeEvent.removeListener(contextListener);
        if (view != null) view.detach();
        views.detach();
        attached = false;
        onDetached();
    }

    public boolean isAttached() {
        return attached;
    }

    public void update() {
        if (view != null) view.layout();
    }

    public void onActivate() {
        active = true;
        if (view != null) view.onActivated();
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        if (views != null) views.setPlay(value);
        doPlayChange(value);
        onPlayChange.fire(value);
    }

    public boolean isPlay() {
        return play;
    }

    public void setViewSize(int width, int height) {
        if (viewWidth == width && viewHeight == height) return;
        viewWidth = width;
        viewHeight = height;
        if (attached && view != null) view.layout();
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getLastViewHeight() {
        return overrideViewHeight != -1 ? overrideViewHeight : viewHeight;
    }

    /**
     * -1 takes the override off.
     */
    public void setOverrideViewHeight(int value) {
        if (overrideViewHeight == value) return;
        overrideViewHeight = value;
        if (attached && view != null) view.layout();
    }

    public int getHorizonY() {
        return (int) getView().getHorizonY();
    }

    public Projection2 getProjector() {
        return getView().requireProjector();
    }

    /**
     * Adds dob to parent before the first child that is nearer than distance, so nearer things
     * draw over farther ones.
     */
    public void addChildAtDistance(DisplayObjectContainer parent, DisplayObject dob, float distance) {
        dob.setDistanceMeters(distance);
        ArrayList<DisplayObject> children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            float d = children.get(i).getDistanceMeters();
            if (!Float.isNaN(d) && d < distance) {
                parent.addChildAt(dob, i);
                return;
            }
        }
        parent.addChild(dob);
    }

    /**
     * A letter key pressed on a debug keyboard goes to the landscape (shouldSkipChange) and then
     * to the parts of its view (specialEvent) as its lower-case name.
     */
    public void dispatchInput(KeyEvent2 event) {
        int code = event.getKeyCode();
        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return;
        if (code < android.view.KeyEvent.KEYCODE_A || code > android.view.KeyEvent.KEYCODE_Z) return;
        String name = String.valueOf((char) ('a' + code - android.view.KeyEvent.KEYCODE_A));
        if (shouldSkipChange(name) || (view != null && view.specialEvent(name))) event.consumed = true;
    }

    /**
     * Runs the test of that name: the parts of the current view that know it play it
     * (specialEvent), as a debug key does.
     */
    public void runTest(String name) {
        if (view != null) view.specialEvent(name);
    }

    /**
     * Loads what the landscape needs before it is shown: what its current view and the view's
     * parts preload.
     */
    public Task2 createPreloadTask() {
        CompositeTask task = new CompositeTask();
        task.setName("Landscape.preload");
        if (view != null) {
            // The view is built (its sky, land and root parts) before its attach, for their preload.
            view.initialize();
            Task2 viewTask = view.collectPreloadTask();
            if (viewTask != null) task.add(viewTask);
        }
        addPreloadTasks(task);
        return task;
    }

    /**
     * Tasks that work for this landscape; those still running when it is disposed are cancelled.
     */
    public void addTask(Task2 task) {
        tasks.add(task);
        contentTask.add(task);
    }

    public void onLandReady() {
    }

    public String getShotId() {
        return shotId;
    }

    public void setShotId(String value) {
        shotId = value;
    }

    /**
     * Lays the scene out for a promotional shot, then calls callback.
     */
    public void takeShot(String shotId, Function0<kotlin.Unit> callback) {
        callback.invoke();
    }

    public void onTrackEvent(String trackId) {
    }

    /**
     * The actions the landscape offers now: its manifest's, none when it lists none.
     */
    public LandscapeAction[] getActions() {
        LandscapeAction[] actions = requireInfo().getManifest().getActions();
        return actions != null ? actions : new LandscapeAction[0];
    }

    /**
     * The landscape's ui atlas once loaded, else null.
     */
    public TextFormat getStageTexture() {
        return stage2 != null ? stage2.getAtlasTexture() : null;
    }

    /**
     * A debug event the landscape takes itself; true keeps it from the parts.
     */
    public boolean shouldSkipChange(String name) {
        return false;
    }

    @Override
    protected void doDispose() {
        if (attached) detach();
        for (int i = 0; i < tasks.size(); i++) {
            Task2 task = tasks.get(i);
            if (task.isRunning()) task.cancel();
        }
        tasks.clear();
        if (views != null) views.dispose();
        if (info != null) info.release();
        super.doDispose();
    }

    protected abstract void doInit();

    /**
     * Runs on attach before the views are attached.
     */
    protected void onAttach() {
    }

    /**
     * Runs on attach once the views are attached and laid out.
     */
    protected void onAttached() {
    }

    /**
     * Adds the landscape's own preload work to its preload task.
     */
    protected void addPreloadTasks(CompositeTask parent) {
    }

    /**
     * Runs after the view has taken a context change.
     */
    protected void onContextUpdate() {
    }

    protected void onDetached() {
    }

    protected void doPlayChange(boolean play) {
    }

    /**
     * Watches the tasks that load the landscape's content (those given to addTask): its progress,
     * errors and finish are what the landscape panel shows. It starts none of them.
     */
    public final CompositeTask contentTask = new CompositeTask();
    /**
     * Error events of the content task that wait for the user's (or the panel's) answer.
     */
    private final ArrayList<TaskEvent> pendingErrorEvents = new ArrayList<>();

    {
        contentTask.setName("Landscape.content");
        contentTask.setWatcher(true);
        contentTask.onErrorSignal.add(new ObjectEventListener<TaskEvent>() {
            @Override
            public void onEvent(TaskEvent e) {
                // The event stays open until runPendingCallbacks answers it.
                e.setPendingCount(e.getPendingCount() + 1);
                pendingErrorEvents.add(e);
            }
        });
        contentTask.onFinishSignal.add(new ObjectEventListener<TaskEvent>() {
            @Override
            public void onEvent(TaskEvent e) {
                onSeasonLoaded.fire();
            }
        });
    }

    /**
     * Fires when the content task has loaded what it watched (a new season's pages among it).
     */
    public final UnitSignal onSeasonLoaded = new UnitSignal();

    /**
     * True while the landscape still loads content, e.g. the pages of a season it switched to.
     */
    public boolean isSeasonLoading() {
        return contentTask.isRunning();
    }

    public boolean hasPendingCallbacks() {
        return !pendingErrorEvents.isEmpty();
    }

    /**
     * Answers every waiting error of the content task: retry the failed load (at once when
     * immediate) or give it up.
     */
    public void runPendingCallbacks(boolean retry, boolean immediate) {
        ArrayList<TaskEvent> events = new ArrayList<>(pendingErrorEvents);
        pendingErrorEvents.clear();
        for (TaskEvent e : events) {
            TaskEvent.ErrorRetryCallback callback = e.getErrorCallback();
            if (callback != null) callback.onRetry(retry, immediate);
            e.decrementPending();
        }
    }
}
