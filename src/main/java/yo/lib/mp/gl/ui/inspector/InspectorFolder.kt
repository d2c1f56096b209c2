/*
 * Switches a weather inspector between a compact TemperatureIndicator and a full
 * BaseInspectorView, and animates the change. switchLayout prepares the move: it sets layoutState
 * to 2 and sets start and end points for the skin rectangle. If the full view has no content, it
 * also sets start and end points for the full view's font, which is lifted temporarily into this
 * folder. applyProgress then drives these transitions and the two alpha fades. resetLayout returns
 * the font to its parent, hides the inactive view and sets layoutState back to 1, so doLayout
 * positions the view and skin directly again. Touches on the folder are tracked as a pressed
 * state, and a completed tap fires tapEvent.
 */
package yo.lib.mp.gl.ui.inspector

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.CarsPart
import rs.lib.mp.gl.ui.StyledSkin
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.transition.RectTransition
import rs.lib.mp.transition.TransitionPair
import rs.lib.mp.transition.ValueTransition
import yo.lib.mp.gl.ui.TemperatureIndicator

class InspectorFolder(
    val fullView: BaseInspectorView,
    val miniView: TemperatureIndicator,
) : UiControl() {
    /**
     * Must be assigned before doInit, which inserts it as child 0 and builds skinTransition around
     * it.
     */
    lateinit var skin: StyledSkin

    /**
     * First assigned in doStageAdded. setFullViewActive reads it before assigning it, so that
     * method needs the folder to have been on stage once.
     */
    lateinit var view: UiControl

    private var pressed = false

    private var layingOut = false

    private var margin: Int = 0

    /**
     * When set, its threshold is the world-space bottom limit that updateClipping tests against. A
     * value of -1 means no limit.
     */
    private var clipBounds: CarsPart? = null

    private lateinit var skinTransition: RectTransition
    /**
     * Both fades run from 0 to 1 (see init). applyProgress maps overall progress onto each of
     * them.
     */
    private val alphaTransitionFull = ValueTransition(fullView.alphaWrapper)
    private val alphaTransitionMini = ValueTransition(miniView.alphaWrapper)
    private var viewTransition: TransitionPair? = null
    private var originalParent: UiControl? = null
    private var refreshPending = false
    private var fullViewActive: Boolean = false

    /**
     * The layingOut check keeps size changes caused by doLayout's own validate and setWidth calls
     * from requesting another redraw.
     */
    private val selectionListener = ObjectEventListener<Any?> { _: Any? ->
        if (!layingOut) {
            requestRedraw()
        }
    }

    private val motionListener = ObjectEventListener<Any?> { e: Any ->
        val value = e as TouchEvent
        if (value.actionIndex2 > 1) {
            // ignore more than one finger
            if (pressed) {
                setPressed(false)
                value.isHandled = true
            }
        } else if (value.isDown) {
            onPointerDown(value)
        } else if (value.isMove) {
            onPointerMove(value)
        } else if (value.isUp) {
            onPointerUp(value)
        }
    }

    private val refreshListener = ObjectEventListener<Any?> {
        updateClipping()
    }

    var tapEvent = FunctionSignal<Any?>()

    private val changeEvent = FunctionSignal<Any?>()

    private var folderName = "InspectorFolder"

    /**
     * 1 means settled, and doLayout places the view and skin. 2 means a switch is in progress, and
     * doLayout leaves their positions to the transitions.
     */
    private var layoutState = 1

    init {
        name = folderName
        alphaTransitionFull.setStart(0f)
        alphaTransitionFull.setEnd(1f)
        alphaTransitionMini.setStart(0f)
        alphaTransitionMini.setEnd(1f)
        isInteractive = true
    }

    private fun showMiniLayout() {
        layoutState = 2
        if (miniView.parent != this) addChild(miniView)
        miniView.isVisible = true
        miniView.validate()
        // Right-aligns the mini view. For example, width 400, mini width 120 and margin 10 give x
        // 270.
        val newX: Int = (getWidth() - miniView.getWidth() - margin).toInt()
        val skinWidth: Int = miniView.getWidth().toInt()
        val skinHeight: Int = miniView.getHeight().toInt()

        miniView.x = newX.toFloat()
        miniView.y = 0f

        skinTransition.setStart(skin.x, skin.y, skin.width, skin.height)
        skinTransition.setEnd(newX.toFloat(), 0f, skinWidth.toFloat(), skinHeight.toFloat())
        // With no full content, the full view's font is animated instead. It is moved into this
        // folder at the same on-screen spot and slides to the mini view's label, which stays
        // hidden meanwhile.
        if (!hasFullViewContent()) {
            val font = fullView.font
            val iconLabel = miniView.txt
            iconLabel.isVisible = false
            val point = Point2(0f, 0f)
            font.localToGlobal(point, point)
            globalToLocal(point, point)
            font.x = point.data[0]
            font.y = point.data[1]
            val parent = font.parent as UiControl
            parent.removeChild(font)
            // Remembered so that resetRestoreLayout can put the font back.
            originalParent = parent
            addChild(font)
            point.data[0] = 0f
            point.data[1] = 0f
            iconLabel.localToGlobal(point, point)
            globalToLocal(point, point)

            // Reuses the pair from an earlier switch if there is one, and only resets its
            // endpoints.
            val viewTransition = viewTransition?: TransitionPair(font.xWrapper, font.yWrapper)
            viewTransition.setStart(font.x, font.y)
            viewTransition.setEnd(point.data[0], point.data[1])
            this.viewTransition = viewTransition
        } else {
            viewTransition = null
        }

        fullView.isVisible = true
        fullView.alpha = 1f
        miniView.alpha = 0f
        requestRedraw()
    }

    private fun showFullLayout() {
        layoutState = 2
        if (fullView.parent != this) addChild(fullView)
        fullView.isVisible = true
        val skinWidth: Int
        val newX: Int
        // Outside release mode the full view keeps its own width and is right-aligned. In release
        // mode it spans the width minus a margin on each side, for example 400 - 2*10 = 380 at x
        // 10.
        if (!DeviceInfo.isReleaseMode()) {
            fullView.validate()
            skinWidth = fullView.getWidth().toInt()
            newX = (getWidth() - skinWidth - margin).toInt()
        } else {
            newX = margin
            skinWidth = getWidth().toInt() - 2 * margin
            fullView.validate()
        }
        fullView.x = newX.toFloat()
        fullView.setWidth(skinWidth.toFloat())
        fullView.validate()
        val skinHeight: Int = fullView.getHeight().toInt()
        skinTransition.setStart(skin.x, skin.y, skin.width, skin.height)
        skinTransition.setEnd(newX.toFloat(), 0f, skinWidth.toFloat(), skinHeight.toFloat())
        var font = fullView.font
        val iconLabel = miniView.txt
        // Mirror of showMiniLayout: the font starts at the mini label's spot and slides back to
        // where it sat in the full view.
        if (!hasFullViewContent()) {
            val point = Point2(0f, 0f)
            font.localToGlobal(point, point)
            globalToLocal(point, point)
            val fontOldX = point.data[0]
            val fontOldY = point.data[1]
            val parent = font.parent as UiControl
            parent.removeChild(font)
            originalParent = parent
            addChild(font)
            point.data[0] = 0f
            point.data[1] = 0f
            iconLabel.localToGlobal(point, point)
            globalToLocal(point, point)

            font.x = point.data[0]
            font.y = point.data[1]

            val viewTransition = viewTransition?: TransitionPair(font.xWrapper, font.yWrapper)
            viewTransition.setStart(font.x, font.y)
            viewTransition.setEnd(fontOldX, fontOldY)
            this.viewTransition = viewTransition

            iconLabel.isVisible = false
        }
        else {
            viewTransition = null
        }
        // Starts transparent; alphaTransitionFull fades it in during applyProgress.
        fullView.alpha = 0f
        requestRedraw()
    }

    fun switchLayout(forward: Boolean) {
        // Touch on the full view stays off until resetRestoreLayout or setFullViewActive turns it
        // back on.
        fullView.isInteractive = false
        if (forward) {
            showFullLayout()
        } else {
            showMiniLayout()
        }
    }

    fun requestRefresh() {
        refreshPending = true
    }

    private fun onPointerDown(event: TouchEvent) {
        if (!event.consumed) setPressed(true)
    }

    private fun onPointerUp(event: TouchEvent) {
        // A tap needs all four: the press began here, the pointer still hits, the event was not
        // consumed, and it was not cancelled.
        if (pressed && isHit && !event.consumed && event.action != TouchEvent.ACTION_CANCEL) tapEvent.fire(null)
        setPressed(false)
    }

    private fun onPointerMove(@Suppress("UNUSED_PARAMETER") event: TouchEvent) {
        updateHitArea()
    }

    private fun hasFullViewContent(): Boolean {
        return fullView.contentHeight > 0
    }

    private fun resetRestoreLayout() {
        // A non-null viewTransition means a switch moved the font into this folder. originalParent
        // was set in the same step, so it is expected to be present.
        if (viewTransition != null) {
            val font = fullView.font
            miniView.txt.isVisible = true
            font.x = 0f
            font.y = 0f
            val parent = originalParent ?: error("Required value was null.")
            parent.addChild(font)
            parent.requestRedraw()
            parent.validate()
        }
        fullView.isInteractive = true
        fullView.requestRedraw()
        fullView.validate()
        // Only the view matching fullViewActive stays shown. The other is hidden, and the shown
        // one is set back to full alpha.
        if (fullViewActive) {
            fullView.alpha = 1f
            miniView.isVisible = false
        } else {
            miniView.alpha = 1f
            fullView.isVisible = false
        }
        layoutState = 1
    }

    private fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        updateHitArea()
    }

    private fun updateHitArea() {
        // The skin shows as selected only while pressed and the pointer is still over the folder.
        val hit = pressed && isHit
        skin.selected = hit
        skin.validate()
    }

    private fun updateClipping() {
        val bottom = clipBounds?.threshold ?: -1
        // Element 5 of the world transform plus the height is compared with the threshold. For
        // example, 760 + 60 = 820 against a threshold of 800 marks the skin as overlapping.
        skin.overlapping = bottom != -1 && _worldTransform[5] + getHeight() > bottom
        skin.validate()
    }

    override fun doDispose() {
        onMotion.removeListener(motionListener)
        clipBounds?.onChange?.removeListener(refreshListener)
        if (!fullView.isDisposed) {
            val e = fullView
            val p = e.parent
            if (p != null) {
                // The full view must be either detached or a child of this folder when it is
                // disposed.
                check (p == this)
            }
            fullView.dispose()
        }
        if (!miniView.isDisposed) miniView.dispose()
    }

    override fun doInit() {
        addChildAt(skin, 0)
        skinTransition = RectTransition(skin.xWrapper, skin.yWrapper, skin.widthWrapper, skin.heightWrapper)
        handlesMotion = true
        onMotion.addListener(motionListener)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Picks the view to show from fullViewActive each time the folder joins the stage.
        view = if (fullViewActive) fullView else miniView
        addChild(view)
    }

    override fun doStageRemoved() {
        if (view.parent == this) removeChild(view)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        clearPressed()
    }

    fun clearPressed() {
        setPressed(false)
    }

    fun resetLayout() {
        resetRestoreLayout()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // Converts the point into the active view's local space. For example, x 250 with view.x
        // 200 tests x 50.
        val hit = view.hitTest(x - view.x, y - view.y)
        return hit
    }

    fun isFullViewActive(): Boolean {
        return fullViewActive
    }

    /**
     * Nothing is laid out off stage. The view and skin are moved only when layoutState is 1, but
     * the folder's own height always follows the view.
     */
    override fun doLayout() {
        if (stage == null) return
        layingOut = true
        val x: Int
        val skinWidth: Int
        val skinHeight: Int
        if (fullViewActive) {
            if (!DeviceInfo.isReleaseMode()) {
                view.validate()
                skinWidth = view.getWidth().toInt()
                x = (getWidth() - skinWidth - margin).toInt()
            } else {
                x = margin
                skinWidth = getWidth().toInt() - 2 * margin
                view.validate()
            }
            view.setWidth(skinWidth.toFloat())
        } else {
            view.validate()
            x = (getWidth() - view.getWidth() - margin).toInt()
            skinWidth = view.getWidth().toInt()
        }
        skinHeight = view.getHeight().toInt()
        if (layoutState == 1) {
            view.x = x.toFloat()
            view.y = 0f
            skin.x = x.toFloat()
            skin.y = 0f
            skin.setSize(skinWidth.toFloat(), skinHeight.toFloat())
            skin.validate()
        }
        applySize(getWidth(), skinHeight.toFloat(), false)

        layingOut = false
        // A layout pass satisfies any pending refresh request.
        refreshPending = false
        updateClipping()
    }

    companion object {
    }

    override val styleClass: String
        get() = folderName

    fun setClipBounds(value: CarsPart?) {
        if (clipBounds == value) return
        // The listener on the old bounds is dropped before switching. Clipping is recomputed
        // immediately only while on stage.
        clipBounds?.onChange?.removeListener(refreshListener)
        clipBounds = value
        if (value == null) return
        value.onChange.addListener(refreshListener)
        if (stage == null) return
        updateClipping()
    }

    fun applyProgress(progress: Float) {
        // The full view fades in only over the last sixteenth: progress 0.96875 gives (0.96875 -
        // 0.9375) / 0.0625 = 0.5. The mini view fades out over the first eighth: progress 0.0625
        // gives 0.5, and 0.125 or more gives 0.
        alphaTransitionFull.setProgress(Math.max(0f, (progress - (1 - 0.0625f)) * 1f / 0.0625f))
        alphaTransitionMini.setProgress(Math.min(1f, Math.max(0f, (-progress + 0.125f) * 1f / 0.125f)))
        // The skin and font transitions run in reverse while the full view is active, so progress
        // 0 sits at their end point.
        skinTransition.setProgress(if (this.fullViewActive) 1 - progress else progress)
        viewTransition?.setProgress(if (this.fullViewActive) 1 - progress else progress)
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()
        // Moving in the world can change the overlap with the clip threshold, so clipping is
        // rechecked after each transform update.
        updateClipping()
    }

    fun setFullViewActive(value: Boolean) {
        if (fullViewActive == value) return
        fullViewActive = value
        val nowView = if (fullViewActive) fullView else miniView
        fullView.isInteractive = fullViewActive
        if (view !== nowView) {
            // The listener is removed before it is added, so the new view never holds it twice.
            nowView.sizeChanged.removeListener(selectionListener)
            view.isVisible = false
            if (nowView.parent != this) addChild(nowView)
            nowView.isVisible = true
            nowView.alpha = 1f
            view = nowView
            nowView.sizeChanged.addListener(selectionListener)
        }
        requestRedraw()
        // The folder is laid out at once, so listeners of changeEvent see the new size.
        validateNow()
        changeEvent.fire(null)
    }

    fun setMargin(value: Int) {
        if (margin == value) {
            return
        }
        margin = value
        requestRedraw()
    }

    /**
     * Fires when the folder switches between its mini and full views.
     */
    val onStateChange: FunctionSignal<Any?>
        get() = changeEvent
}
