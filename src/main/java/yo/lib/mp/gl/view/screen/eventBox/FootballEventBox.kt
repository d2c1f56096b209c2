/*
 * Shows a rotating ball badge on the landscape screen inside a calendar window kept in startTime
 * and endTime, with an optional day-count label, and starts a FootballGame when tapped. Once on
 * stage, a repeating RsTimer turns the ball on every tick and also opens a one-shot hint Tooltip
 * after the deadline held in autoHideTime. Moment changes rerun update, which sets visibility,
 * dimming, the label and the active flag that isReady reports. Tapping cancels a pending hint,
 * closes an open one and records the seen flag on the main thread, and doStageRemoved and
 * doDispose undo the subscriptions.
 */
package yo.lib.mp.gl.view.screen.eventBox

import kotlin.math.roundToInt
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.lib.mp.gl.display.DropShadow
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.Tooltip
import yo.core.location.moment.MomentModel
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.game.football.FootballGame
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.options.GameOptions

class FootballEventBox(view: GlScreenView) : EventBoxScreen() {
    private var active = false
    private var popup: Tooltip? = null
    private val screenView: GlScreenView
    private val rotationSpeed: Float
    /**
     * Timestamp after which tick opens the hint; -1 means nothing is pending, and both tick and
     * handleTap reset it to -1.
     */
    private var autoHideTime = -1L
    private val clickHandler: TapListener
    private val clickAction: TapListener.TapHandler
    private val momentModel: MomentModel

    private val ball: TextureBitmap
    private val hintLabel: TextField
    private val ballSize: Float
    private val ticker: RsTimer
    /**
     * startTime and endTime are set once in init from a calendar and bound the day counts compared
     * in update.
     */
    private var startTime = 0L
    private var endTime = 0L


    init {
        screenView = view
        // 0.25 degrees in radians, added on every tick
        rotationSpeed = 0.004363323f
        clickHandler = TapListener()
        clickAction = object : TapListener.TapHandler() {
            override fun onTap(event: TouchEvent) {
                handleTap()
            }
        }
        val stage = YoStage.instance.textStyle
        momentModel = view.momentWindow.momentModel
        val scale = view.stage.ui
        val uiScale = scale.scale
        ball = TextureBitmap(stage.getTexture("soccer-ball"))
        ball.name = "ball"
        // The pivot is the texture centre in unscaled units, so rotation in tick spins the ball in
        // place and the x and y set in doLayout address its centre.
        ball.pivotX = ball.getWidth() / 2 / ball.scale
        ball.pivotY = ball.getHeight() / 2 / ball.scale
        isInteractive = true
        clickHandler.attach(this, clickAction)

        // This is a provisional size; doLayout replaces it through setContentSize once the ball
        // and label are measured.
        contentWidth = 50 * uiScale
        contentHeight = contentWidth
        addChild(ball)

        var hintFont = scale.controlStyle.smallFontStyle
        var hintLabel = TextFieldFactory.create(hintFont)
        hintLabel.text = "?"
        hintLabel.color = 0
        val hintContrastColor = DropShadow(0x888888, 0.8f)
        hintContrastColor.offsetY = 2f
        hintContrastColor.offsetX = 2f
        hintLabel.setShadow(hintContrastColor)
        addChild(hintLabel)
        this.hintLabel = hintLabel


        addChild(this.hintLabel)

        // Scales the ball so its height matches the small font size; a 14 px font and a 70 px
        // texture give 0.2, a 14 px ball. ballSize is read afterwards, so it holds the scaled
        // width.
        val hintScale = hintFont.fontSize.toFloat() * 1 / ball.getHeight()
        ball.scaleX = hintScale
        ball.scaleY = hintScale


        ballSize = ball.getWidth()
        ticker = RsTimer(16L)
        val calendar = App.newCalendar()
        calendar.setField(1, 2022)
        calendar.setField(2, 10)
        calendar.setField(5, 21)
        startTime = calendar.getTimeMs()
        calendar.setField(1, 2022)
        calendar.setField(2, 11)
        calendar.setField(5, 18)
        endTime = calendar.getTimeMs()
    }

    override fun isReady(): Boolean {
        return this.active
    }

    private fun handleTap() {
        // On TV and in displayMode 2, taps are ignored entirely, so no game starts and no seen
        // flag is set.
        if (DeviceInfo.isTv || this.screenView.displayMode == 2) {
            return
        }

        // Clearing the deadline stops tick from opening the hint after the user has already
        // tapped.
        if (this.autoHideTime != -1L) {
            this.autoHideTime = -1
        }

        this.popup?.close()

        val windowController = this.screenView.gameController
        // An existing game in the controller is left running rather than replaced.
        if (windowController.game == null) {
            val game = FootballGame(this.screenView)
            windowController.startGame(game)
        }

        App.mainThreadController.post(fun() { markSeen() })
    }

    private fun markSeen() {
        GameOptions.Football.isSeen = true
    }


    private val visibilityListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Size changes matter only while a hint exists; it is dropped when the parent
            // container is hidden and otherwise moved to follow the ball.
            if (popup == null) return
            val container = parent as DisplayObjectContainer
            if (!container.isVisible) {
                popup?.let {
                    it.dispose()
                    popup = null
                    return
                }
            }
            updatePopupBounds()
        }
    }

     private fun updatePopupBounds() {
         val stage = this.screenView.stage // Container the popup is added to.
         // Because the pivot is centred, subtracting half the size turns the ball position into
         // its top-left corner.
         val ballPoint = Point2(ball.x - ball.getWidth()/2, ball.y - ball.getHeight()/2)

         // Convert the ball's local coordinates to the global coordinate system.
         val globalPoint = localToGlobal(ballPoint, ballPoint)

         // Now convert the global point to the root container's local coordinates.
         val rootPoint = stage.globalToLocal(globalPoint, globalPoint)

         // Create the rectangle using the new root-relative coordinates.
         val rootRect = Rect2(rootPoint.values[0], rootPoint.values[1], ball.width, ball.height)
         // The popup sits on the stage, not in this box, hence the stage coordinates; checkNotNull
         // throws if no popup exists.
         checkNotNull(popup).setTargetBounds(rootRect)
    }

    private fun createPopup() {
        // The old popup is disposed first, so at most one hint is attached to the stage.
        if (popup != null) {
            popup!!.dispose()
        }
        popup = Tooltip()
        popup?.let {
            it.setPlacement(3)
            it.setAlignment(0)
            it.text = LocalizedStrings.translate("Tap the ball to play")
            it.setTimeoutMs(5000)
            it.init()
            val stage = screenView.stage
            it.setFont(screenView.stage.ui.controlStyle.mediumFontStyle)
            stage.addChild(it)
            updatePopupBounds()
            it.show()
            // Fires once when the hint finishes; ballTapListener then clears popup so a later call
            // can build a new one.
            it.onFinish.once(ballTapListener)
        }
    }

    private fun update() {
        // Trimming to the day makes both counts whole days. With until 2, soon holds: the ball is
        // fully opaque and the label reads "2". With until 0 and after 5, beforeSale holds: alpha
        // is 0.6 and the label is hidden. Outside both cases the ball is hidden and isReady
        // returns false.
        var date = TimeUtil.trimToDay(momentModel.clock.getLocalTime())
        val until = TimeUtil.daysBetween(startTime, date)
        val after = TimeUtil.daysBetween(endTime, date)
        val beforeSale = until <= 0L && after >= 0L
        val soon = until > 0L && until <= 3f
        active = beforeSale || soon
        var visible = beforeSale || soon
        ball.isVisible = visible
        if (visible) {
            ball.alpha = 1f
            if (beforeSale) {
                ball.alpha = 0.6f
            }
        }
        hintLabel.isVisible = soon
        if (soon) {
            hintLabel.text = "" + until
        }
        requestRedraw()
    }

    override fun doDispose() {
        clickHandler.detach()
        if (popup != null) {
            popup?.dispose()
            popup = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        momentModel.moment.changed.add(optionsListener)
        this.ticker.tickEvent.add(tickListener)

        ticker.start()
        update()
        // The hint is scheduled 1000 ms ahead only for users who have not seen it and have
        // finished the tutorial and HUD.
        if (!GameOptions.Football.isSeen && GeneralOptions.isTutorialAndHudComplete()) {
            autoHideTime = App.now() + 1000L
        }
        this.screenView.screen.sizeChanged.add(this.visibilityListener)
    }


    override fun doLayout() {
        val scale = this.screenView.stage.ui.scale
        val innerPadding = 4 * scale
        // The ball's x and y are its centre, so its left edge sits 8*scale in and its top at 0;
        // the label starts innerPadding past the ball's right edge. With scale 2 and a 14 px ball,
        // ball.x is 23 and label.x is 38.
        ball.x = (8 * scale + ballSize / 2).roundToInt().toFloat()
        ball.y = (ballSize / 2).roundToInt().toFloat()
        hintLabel.x = (ball.x + ballSize / 2 + innerPadding).roundToInt().toFloat()
        hintLabel.y = (ball.y - hintLabel.height / 2).roundToInt().toFloat()

        setContentSize(
            ballSize + 2 * innerPadding + hintLabel.width,
            ballSize + innerPadding
        )
    }


    override fun start() {
        update()
    }
    private val ballTapListener = object : ObjectEventListener<Any?> {
        private fun setSeen() {
            GameOptions.Football.isSeen = true
        }
        override fun onEvent(currentTarget: Any?) {
            val e2 = checkNotNull(popup)
            // Only closeReason 2 sets the seen flag; any other ending just forgets the popup.
            if (e2.closeReason == 2) {
                App.mainThreadController.post({ setSeen() })
            }
            popup = null
        }
    }
    override fun doStageRemoved() {
        this.screenView.screen.sizeChanged.remove(this.visibilityListener)

        momentModel.moment.changed.remove(optionsListener)
        ticker.tickEvent.remove(tickListener)
        // Stopping the timer halts rotation and the pending-hint check while off stage;
        // doStageAdded restarts both.
        ticker.stop()
    }

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            tick(o as RsTimer)
        }


        fun tick(value: RsTimer) {
            val screen = ball
            // At 0.25 degrees per tick, a full turn takes 1440 ticks.
            screen.rotation += rotationSpeed
            if ((autoHideTime == -1L) || (App.now() <= autoHideTime)) {
                return
            }
            // The deadline is cleared before the visibility check, so a hidden box loses the hint
            // rather than showing it later.
            autoHideTime = -1L
            if (!this@FootballEventBox.isVisible) {
                return
            }
            this@FootballEventBox.createPopup()
        }
    }

    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(currentTarget: Any?) {
            // Any change to the moment recomputes visibility and the day count.
            update()
        }
    }
}
