/*
 * Shows a landscape's actions as a strip of icon buttons that the user can flick-scroll sideways,
 * and reports the action the user picks. Buttons are rebuilt from landscape.actions when the
 * container joins the stage, when the landscape is switched and when the current landscape signals
 * a rendered change. doLayout places them in one row or in columnCount rows, sizes the clip rect
 * and passes the cell sizes to the FlickScroller, whose position events move scrolledContainer.
 * Paid actions stay locked on a free license unless a rewarded video unlocked them within the last
 * 12 hours. Picking an action fires actionEvent, notifies the landscape and sends an analytics
 * event.
 */
package yo.lib.mp.gl.ui

import kotlin.math.ceil
import kotlin.math.floor
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.time.TimeUtil
import rs.lib.mp.gl.ui.FlickScroller
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.ui.ContentControl
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeChangeEvent
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.view.screen.LandscapeScreenBase
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.ui.LandscapeAction

open class LandscapeActionsContainer(
    private val screen: LandscapeScreenBase,
) : ContentControl(null) {
    /**
     * Stays false until onOptionsChanged first runs, and updateVisibility keeps the container
     * hidden until then.
     */
    private var dataReady = false
    /**
     * Created in doInit, so isMotionHandled, doLayout and updateScrollPosition must not run before
     * init.
     */
    private lateinit var swipeController: FlickScroller

    /**
     * Width of the last button built, used by doLayout as the cell size of every button.
     */
    private var buttonWidth = 0f
    val actionEvent = FunctionSignal<LandscapeAction>()

    override val styleClass: String? = "LandscapeActionsContainer"
    /**
     * Used by doLayout as the number of rows when the buttons do not fit in one row; a value of 1
     * forces a single row.
     */
    private var columnCount = 2
    private val topOffset = 0f

    fun getPaddingTop(): Float = topOffset

    /**
     * doInit nests scrolledContainer inside container, and container inside this control; only
     * scrolledContainer is moved when the strip scrolls.
     */
    private val container = UiControl().apply {
        name = "container"
    }

    private val scrolledContainer = UiControl().apply {
        name = "scrolledContainer"
    }

    private val clipBounds = Rect2()

    init {
        name = "landActionsContainer"
    }

    private val landscapeModel: LandscapeView2
        get() = screen.landscapeNest

    /**
     * Invalidates the screen only on a real change, so setting the same value twice costs nothing.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(v) {
            if (super.isVisible == v) return
            super.isVisible = v
            screen.invalidate()
        }

    private val landscape: Landscape
        get() = screen.landscapeNest.landscape

    private val windowView: GlScreenView
        get() = (screen as LandscapeScreen).view

    private fun onAvailableActionsChange() {
        this.rebuildActionButtons()
    }

    private fun onOptionsChanged() {
        dataReady = true
        // updateVisibility runs later on the thread controller, after dataReady is already true.
        threadController.post {
            updateVisibility()
        }
    }

    /**
     * Returns true if action must be locked.
     */
    private fun isActionLocked(id: String): Boolean {
        // requireInfo is read before the action lookup, so it is needed even for an unknown id,
        // which returns false (not locked).
        val info = landscape.requireInfo()
        val action = landscape.actions.find { it.id == id } ?: return false
        val timestamp = info.getTimestamp(action.unlockedTimestampKey)
        // The unlock lasts 12 hours (12 × 3,600,000 ms = 43,200,000 ms) after the stored time; a
        // stored 0 means the action was never unlocked.
        val isUnlocked = timestamp != 0L &&
            TimeUtil.currentTimeMillis() < timestamp + 12 * 3600000L

        return action.isPaid && YoModel.licenseManager.isFree && !isUnlocked
    }

    private val optionsListener = ObjectEventListener<Any?> {
        onOptionsChanged()
    }

    /**
     * Buttons are named after their action id in rebuildActionButtons, so this finds the button
     * for an action id.
     */
    private fun findButton(name: String): ActionButton? {
        for (b in scrolledContainer.children) {
            if (b.name == name) return b as ActionButton
        }
        return null
    }

    private fun onLandscapeSwitch(e: Event) {
        val le = e as LandscapeChangeEvent
        val old = le.from
        // Moves the rendered-change subscription from the old landscape to the new one, so only
        // the current landscape's changes trigger a rebuild.
        if (old != null) {
            old.onRenderedChange?.unsubscribe(::onAvailableActionsChange)
        }

        val model = le.to
        if (model != null) {
            model.onRenderedChange?.subscribe(::onAvailableActionsChange)
        }

        // Rebuilds the buttons for the new landscape's actions, then rechecks whether its manifest
        // lists actions.
        onStageAttached()
        this.updateVisibility()
    }

    private fun showFullVersionMessage(action: LandscapeAction) {
        val message = LocalizedStrings.translate("The button is a part of Full Version.")
        val appScreen = screen as LandscapeScreen
        (appScreen.yoWindow.nativeUi.createButton(null, message, 1).apply {
            enabled = true
            restore()
            // The 12-hour hint matches the unlock window checked in isActionLocked.
            unlockHint = LocalizedStrings.formatButtonUnlockHours(12)
            onRewardResult = { result: RewardedVideoResult ->
                // Results 2, 5 and 6 grant no unlock
                if (result.code != 6 && result.code != 2 && result.code != 5) {
                    screen.threadController.post {
                        val info = landscape.requireInfo()
                        // Storing the unlock time makes isActionLocked return false for the next
                        // 12 hours, so the button is refreshed before the action is picked.
                        info.setGmtTimestamp(action.unlockedTimestampKey)
                        info.apply()

                        val button = findButton(action.id)
                        if (button != null) {
                            button.locked = isActionLocked(action.id)
                        }

                        recordActionSelected(action)
                    }
                }
            }
            showCloseButton = false
            showWatchButton = false
            dismissible = false
            unlockWith {
            }
        })
    }

    override fun doStageAdded() {
        super.doStageAdded()
        this.onStageAttached()
        // landscapeModel and landscape are read from the screen at call time, so the subscriptions
        // made here are on whatever landscape is current then.
        landscapeModel.switchEvent.subscribe(::onLandscapeSwitch)
        landscape.onRenderedChange.subscribe(::onAvailableActionsChange)
    }

    private fun onStageAttached() {
        this.rebuildActionButtons()
    }

    override fun doStageRemoved() {
        // Removes the subscriptions made in doStageAdded; onRenderedChange is removed from
        // whatever landscape is current at this moment.
        landscapeModel.switchEvent.unsubscribe(::onLandscapeSwitch)
        landscape.onRenderedChange.unsubscribe(::onAvailableActionsChange)
    }

    override fun isMotionHandled(e: TouchEvent): Boolean {
        // While the scroller is dragging, touches are not counted as handled by this control.
        return super.isMotionHandled(e) && !swipeController.isDragging()
    }

    // Mirrors the scroll offset for right-to-left locales
    private fun updateScrollPosition() {
        val center = swipeController.contentOffset
        // Example with width 300 and contentOffset -40: in right-to-left mode x becomes 260,
        // otherwise -40; the result is floored to a whole pixel.
        scrolledContainer.x = floor(if (LocalizedStrings.rightToLeft) width + center else center).toFloat()
    }

    private fun recordActionSelected(action: LandscapeAction) {
        actionEvent.fire(action)
        val id = action.id
        // Besides firing actionEvent, the landscape is notified and an analytics event
        // "land_action" is sent with the action id.
        landscape.onTrackEvent(id)
        val map = HashMap<String, String>()
        map.put("id", id)
        Analytics.sendEvent("land_action", map)
    }

    private fun rebuildActionButtons() {
        val container = scrolledContainer
        container.removeChildren()
        val stageTexture = landscape.stageTexture
        // With no stage texture no buttons are added, but the layout is still invalidated so the
        // cleared strip is laid out.
        if (stageTexture != null) {
            val airDensity = requireStage().ui.scale

            for (action in landscape.actions) {
                val button = ActionButton()
                button.handlesMotion = true
                // Development actions are shown only in debug builds.
                if (action.isDevelopment && !CoreConfig.debug) continue
                button.styleClass = "transparent-round-button"
                // An action with no texture of its id in the stage texture gets a button with no
                // icon.
                stageTexture.findTexture(action.id)?.let { TextureBitmap(it) }?.let {
                    it.scale = (airDensity * 0.5f)
                    button.icon = it
                }

                button.init()
                button.name = action.id
                button.locked = isActionLocked(action.id)
                button.setPadding(4 * airDensity)
                button.clickEvent.subscribe {
                    // The full-version panel needs a LandscapeScreen (its window). On other screens
                    // a locked button selects its action directly.
                    if (button.locked && YoModel.licenseManager.isFree && screen is LandscapeScreen) {
                        App.getMainThreadController().post {
                            showFullVersionMessage(action)
                        }
                    } else {
                        recordActionSelected(action)
                    }
                }
                button.validateNow()
                // Width is read after validateNow so the button's style, icon and padding are
                // already applied.
                buttonWidth = button.getWidth()
                container.addChild(button)
            }
        }
        this.invalidateLayout()
    }

    protected open fun updateVisibility() {
        var visible = false
        if (dataReady) {
            // Stays hidden until the first options notification has arrived, and then until the
            // landscape manifest lists actions.
            visible = landscape.info?.manifest?.actions != null
        }
        isVisible = visible
        if (screen is LandscapeScreen) {
            // Hidden while a native window is open over the screen, and in display mode 2 (TV).
            isVisible = isVisible && !screen.yoWindow.hasOpenNativeWindows() && this.windowView.displayMode != 2
        }
    }

    fun setColumnCount(value: Int) {
        columnCount = value
    }

    override fun doLayout() {
        val width = width
        // Nothing is laid out while the control has no width or no buttons; clip and scroller
        // settings keep their last values.
        if (width <= 0) return
        val gap = 4.0f * requireStage().ui.scale
        val count = scrolledContainer.children.size
        if (count == 0) return
        val buttonSize = buttonWidth
        // Cells that fit in one page. Example: width 400, scale 1 (gap 4), button 50 gives ((400 −
        // 4 − 25) / 50) = 7.42, so 7 cells.
        val cellsPerPage = ((width - gap - buttonSize / 2f) / buttonSize).toInt()

        // One row if every button plus a gap on each side fits; otherwise columnCount rows. With
        // 20 buttons of 50: 20 × 50 + 8 = 1008 > 400, so 2 rows.
        val rows = if (columnCount == 1 || count * buttonSize + gap + gap <= width) 1 else columnCount
        // Continuing the example: ceil(20 / 2) = 10 columns.
        val columns = ceil(count / rows.toFloat()).toInt()
        // When the buttons don't fit, spread one page of cells over the available width
        var hgap = if (columns * buttonSize + gap + gap > width && columns != 1) (width - gap - buttonSize / 2f - buttonSize * cellsPerPage) / cellsPerPage else 0f

        val dx = if (LocalizedStrings.rightToLeft) -1f else 1f
        // In right-to-left mode x runs negative from −gap, and each button is shifted left by its
        // own width.
        var x = dx * gap
        var cellIndex = 0

        for (b in scrolledContainer.children) {
            val b = b as ButtonWidget
            b.validateNow()
            // Buttons fill each column from top to bottom; x moves to the next column only after
            // the last row of a column is filled.
            val i = cellIndex % rows
            b.x = if (LocalizedStrings.rightToLeft) x - buttonSize else x
            b.y = topOffset + i * buttonSize
            if (i == rows - 1) {
                x += (buttonSize + hgap) * dx
            }
            cellIndex += 1
        }

        this.height = topOffset + buttonSize * rows

        clipBounds.x = 0f
        clipBounds.y = 0f
        // The clip rect is replaced only when the size changed. Assigning null first makes the
        // later assignment a change even though clipBounds is the same object.
        if (clipBounds.width != width || clipBounds.height != this.height) {
            clipBounds.width = width
            clipBounds.height = this.height
            clipRect = null
            clipRect = clipBounds
            requireParent().invalidateWorldClipRect()
        }

        // The scroller gets the same cell size, gap and page size the buttons were placed with;
        // its viewport leaves out the two outer gaps.
        swipeController.setCellCount(columns)
        swipeController.setCellSize(buttonSize)
        swipeController.setGap(hgap)
        swipeController.cellsPerPage = cellsPerPage
        swipeController.setViewportOverride(width - gap * 2)
        val finalOffset = swipeController.contentOffset

        // Pulls the offset back to the scroller's minimum when it is below it, for example after
        // buttons were removed.
        if (finalOffset < swipeController.getMinOffset()) {
            swipeController.contentOffset = swipeController.getMinOffset()
        }
        updateScrollPosition()
    }

    override fun doDispose() {
        // Without doInit the scroller and the options listener were never set up, so there is
        // nothing to release.
        if (isInitialized) {
            swipeController.onPositionChange.removeListener(swipeListener)
            swipeController.detachTarget()
            swipeController.dispose()
            App.getMainThreadController().post {
                // Removed on the main thread, the same thread where doInit added it.
                YoModel.options.changeEvent.removeListener(optionsListener)
            }
        }
    }

    override fun doInit() {
        super.doInit()
        isInteractive = true
        handlesMotion = false
        container.addChild(scrolledContainer)
        addChild(container)
        swipeController = FlickScroller(this)
        swipeController.touchEnabled = handlesMotion
        // Set before attachTarget, together with the other scroller settings.
        swipeController.rightToLeft = true
        swipeController.setLabel("LandscapeActions")
        swipeController.onPositionChange.addListener(swipeListener)
        swipeController.setAllowOverDrag(true)
        swipeController.rightToLeft = true
        swipeController.setAlignToCell(false)
        swipeController.attachTarget(this)
        // The first onOptionsChanged call is posted together with adding the listener, so
        // dataReady is set on the main thread even if options never change.
        App.getMainThreadController().post {
            onOptionsChanged()
            YoModel.options.changeEvent.addListener(optionsListener)
        }
    }

    /**
     * Moves scrolledContainer on each scroller position change; doLayout calls the same update
     * after reconfiguring the scroller.
     */
    private val swipeListener = ObjectEventListener<Any?> {
        updateScrollPosition()
    }

    companion object
}
