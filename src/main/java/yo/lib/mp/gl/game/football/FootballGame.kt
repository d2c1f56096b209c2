/*
 * Runs a football minigame in which the player drags a shoe across the screen to hit a ball.
 * FootballBall and FootballSwipeTracker report back through onGoalScored and onBallLost. A 16 ms
 * timer drives updateFrame, which advances the ball, respawns it after a delay and spins the life
 * icons. onGoalScored raises the level every ten points, and onBallLost spends a life and calls
 * endGame when none are left; endGame reveals the start and share buttons, and restartGame hides
 * them again. onStart creates the shoe tracker, timer and first ball, so it must run before
 * onValidate or any touch or timer callback.
 */
package yo.lib.mp.gl.game.football

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.system.DeviceInfo
import rs.core.time.RsTimer
import rs.lib.mp.sound.SoundManagerBase
import rs.lib.mp.sound.SoundPoolFactory
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Reveal
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.DialogButton
import yo.core.AppBuild
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.game.TaskSequence
import yo.lib.mp.gl.ui.StarSky
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class FootballGame(view: GlScreenView) : TaskSequence(view) {
    lateinit var foot: FootballSwipeTracker
    var levelSettings = LevelSettings()
    private val background: Quad
    private val exitButton: ButtonWidget
    private val shareButton: ButtonWidget
    private val shareReveal: Reveal
    private val startButton: ButtonWidget
    private val startReveal: Reveal
    private val bottomLeft: LayoutBox
    private val scoreText: TextField
    private val highScoreText: TextField
    /**
     * Three spinning life icons built in init; updateLives only toggles their visibility.
     */
    private var balls: Array<ImageHolder>
    private lateinit var footRevealController: Reveal
    private lateinit var timer: RsTimer
    private var ball: FootballBall? = null
    private var lives = 3
    /**
     * Time in App.time milliseconds at which the next ball appears, or -1 when no respawn is
     * pending; updateFrame checks and clears it.
     */
    private var ballRespawnTime = -1L
    private var lastFrameTime = 0L//ms
    private var gameOver = false
    private var score = 0L
    private var highScore = 0L
    /**
     * Set once the current game first beats a nonzero stored high score, so that message shows
     * only once per game; restartGame clears it.
     */
    private var highScoreNotified = false
    /**
     * Kept as its own field so doDispose can check isInitialized and never create a pool just to
     * dispose it.
     */
    private val soundPoolLazy = lazy { SoundPoolFactory.create(view.window.soundManager) }
    /**
     * The game's sound effects, played through a pool of the window's sound manager.
     */
    private val soundPool: SoundManagerBase by soundPoolLazy

    private val exitListener: ObjectEventListener<ButtonWidget> = object : ObjectEventListener<ButtonWidget> {
        override fun onEvent(value: ButtonWidget) {
            stop()
        }
    }

    private val shareListener: ObjectEventListener<ButtonWidget> = object : ObjectEventListener<ButtonWidget> {
        override fun onEvent(value: ButtonWidget) {
            // The share call is posted to the thread host rather than run inside the click
            // handler.
            App.threadHost.postTask({shareScore()})
        }
    }

    private val startListener: ObjectEventListener<ButtonWidget> = object : ObjectEventListener<ButtonWidget> {
        override fun onEvent(value: ButtonWidget) {
            restartGame()
        }
    }

    init {
        this.isInteractive = true
        background = Quad()
        background.color = 0x222222
        background.alpha = .4f
        addChild(background)
        exitButton = ButtonWidget()
        exitButton.handlesMotion = false
        exitButton.name = "game-button"
        exitButton.setLabelText(LocalizedStrings.translate("Exit"))
        exitButton.validate()
        exitButton.clickEvent.add(exitListener)
        addChild(exitButton)
        shareButton = ButtonWidget()
        shareButton.handlesMotion = false
        shareButton.name = "game-button"
        shareButton.setLabelText(LocalizedStrings.translate("Share"))
        shareButton.validate()
        shareButton.clickEvent.add(shareListener)
        shareReveal = Reveal(shareButton)
        startButton = ButtonWidget()
        startButton.handlesMotion = false
        startButton.name = "game-button"
        startButton.setLabelText(LocalizedStrings.translate("Start"))
        startButton.clickEvent.add(startListener)
        startReveal = Reveal(startButton)
        bottomLeft = LayoutBox()
        bottomLeft.name = "bottomLeft"
        val fontStyle = displayInfo.controlStyle.largeFontStyle
        scoreText = TextFieldFactory.create(fontStyle)
        scoreText.isInteractive = false
        scoreText.text = "0"
        scoreText.name = "score"
        scoreText.maxWidth = Float.NaN
        scoreText.multColor = 0xffffff
        bottomLeft.addChild(scoreText)
        // One gap, 8 units scaled by uiScale, used between icons and between the score text and
        // the icon row.
        val dx = 8* uiScale
        var rasterHeight = 0f
        var rasterWidth = 0f
        var offsetX = 0f
        val holders = ArrayList<ImageHolder>()
        for (i in 0 until 3) {
            val holder = ImageHolder()
            val image = TextureBitmap(atlas.getTexture("soccer-ball"))
            // The pivot is divided by the current scale to get a center in unscaled texture units,
            // so it still centers the image after scale is set to .4 below.
            image.pivotX = image.width / 2 / image.scale
            image.pivotY = image.height / 2 / image.scale
            image.scale = .4f
            // Read after scaling, so the row spacing and the box height use the icons' on-screen
            // size.
            rasterWidth = image.width
            rasterHeight = image.height
            holders.add(holder)
            image.x = offsetX + rasterWidth / 2
            image.y = scoreText.height + rasterHeight / 2 + dx
            image.rotation = (kotlin.random.Random.nextFloat() * kotlin.math.PI * 2).toFloat()
            // lay the life icons out in a row
            offsetX += rasterWidth + dx
            bottomLeft.addChild(image)
            holder.image = image
            // A rotation speed in radians per millisecond, between .001 and .0015, so each icon
            // spins at its own rate.
            holder.tolerance = .001f + kotlin.random.Random.nextFloat() * .5f/1000
        }
        balls = holders.toTypedArray()
        // Box height is score text + gap + one icon + gap, so onValidate can pin it to the bottom
        // edge using bottomLeft.height.
        bottomLeft.setSize(150 * uiScale, scoreText.height + dx + rasterHeight + dx)
        updateLives()
        addChild(bottomLeft)

        highScoreText = TextFieldFactory.create(fontStyle)
        highScoreText.isInteractive = false
        highScoreText.text = ""
        highScoreText.name = "score"
        highScoreText.maxWidth = Float.NaN
        highScoreText.multColor = 0xffffff
        highScoreText.scale = .6f
        addChild(highScoreText)
    }

    private fun saveHighScore() {
        val football = GameOptions.Football
        football.highScore = highScore.toInt()
        // The prize is granted only once: isPrizeGranted is stored in the options, and once it is
        // set the method returns before resetting the trial again.
        if (score > 100) {
            if (YoModel.licenseManager.isFree && AppBuild.isRewardEnabled()){
                if (football.isPrizeGranted) return
                football.isPrizeGranted = true
                YoModel.licenseManager.resetTrialStart()
                showWinDialog()
            }
        }
    }

    private fun createDialog(): StarSky {
        val controlStyle = view.stage.ui.controlStyle
        val dialog = StarSky(controlStyle, this)
        dialog.x = width / 2
        dialog.y = height / 2
        return dialog
    }

    /**
     * Freezes play and resets the level to 1, so the next game starts easy. A new high score is
     * kept in memory right away and saved through a posted task.
     */
    private fun endGame() {
        gameOver = true
        val map = HashMap<String, String>()
        map["level"] = "" + levelSettings.level
        Analytics.sendEvent("game_football_lost", map)
        levelSettings.applyLevel(1)
        val score = this.score
        if (score > highScore) {
            highScore = score
            App.threadHost.postTask({saveHighScore()})
        }
        val dialog = createDialog()
        dialog.duration = 2000
        dialog.label.text = LocalizedStrings.translate("Game Over")
        dialog.startAfterDelay()
        highScoreText.text =
            LocalizedStrings.translate("High Score") + " " + highScore
        // A stored score of 0 counts as no high score, so the label stays hidden.
        highScoreText.isVisible = highScore != 0L
        if (highScoreText.isVisible) {
            val dy = 4 * uiScale
            highScoreText.x = width / 2
            highScoreText.y = height - dy
            highScoreText.pivotX = highScoreText.width / 2
            highScoreText.pivotY = highScoreText.height
        }
        foot.enabled = false
        footRevealController.mode = 2
        footRevealController.start()
        // The start and share buttons are added to the display only at the first game over and
        // stay attached afterwards; later games only run their reveals again.
        if (startButton.parent == null) {
            addChild(startButton)
        }
        startButton.validate()
        if (shareButton.parent == null) {
            addChild(shareButton)
        }
        shareButton.validate()
        // Lays out the buttons before their reveals start, so they appear in place.
        showButtons()
        shareReveal.mode = 1
        shareReveal.start()
        startReveal.mode = 1
        startReveal.start()
    }

    /**
     * Lays out the start and share buttons that endGame has just added.
     */
    private fun showButtons() {
        invalidate()
        validate()
    }

    private fun showWinDialog() {
        val messageDialog = view.window.nativeUi.createContent()
        messageDialog.name = LocalizedStrings.translate("Football")
        messageDialog.description = """
            ${LocalizedStrings.translate("You won!")}
            
            """.trimIndent()
        if (YoModel.licenseManager.isFree && AppBuild.isRewardEnabled()) {
            // The reward line is added under the same license and build condition that
            // saveHighScore uses to grant the prize.
            messageDialog.description += "\n" + LocalizedStrings.translate("Your reward") +
                    " - " + LocalizedStrings.formatString("No advertising for {0} days", "7")
        }
        messageDialog.start = DialogButton(LocalizedStrings.translate("OK"))
        messageDialog.render()
    }

    private fun shareScore() {
        val title = "\u26BD " + LocalizedStrings.translate("Football") + ", " + LocalizedStrings.translate(
            "High Score"
        ) + ": " + highScore + ", #" +
                LocalizedStrings.translate("YoWindow Weather") + " " +
                StoreUtil.getShortDownloadFreeUrl()
        // Sharing is skipped on an emulator; the text is still built.
        if (!DeviceInfo.isEmulator()) {
            DeviceInfo.shareText(LocalizedStrings.translate("YoWindow Weather"), title)
        }
    }

    /**
     * Creates a ball at the top of the screen, 1% of the width left or right of the center, chosen
     * at random. It starts at a scale of half its image width and animates to the current level's
     * spinScale.
     */
    private fun spawnBall() {
        val textures: UiAtlas = YoStage.instance.textStyle
        val image = TextureBitmap(textures.getTexture("soccer-ball"))
        image.pivotX = image.width / 2 / image.scale
        image.pivotY = image.height / 2 / image.scale
        val b = FootballBall(this, image)
        image.isInteractive = false
        // Reads width before the ball is scaled, so baseScale comes from the texture's own size.
        b.baseScale = image.width / 2
        b.setScale(b.baseScale)
        val dx = width * .01f
        b.setPositionX(
            width / 2 + (if (kotlin.random.Random.nextFloat() < .5f) -dx else dx)
        )
        b.setPositionY(0f)
        addChild(b.clip)
        b.animateScaleTo(levelSettings.spinScale)
        ball = b
    }

    /**
     * The ball appears one second later, through ballRespawnTime, not here; lives go back to 3 and
     * the shoe is re-centered near the bottom before being enabled.
     */
    private fun restartGame() {
        gameOver = false
        score = 0
        highScoreNotified = false
        val dialog = createDialog()
        dialog.label.text = LocalizedStrings.translate("Start")
        dialog.startAfterDelay()
        lives = 3
        updateLives()
        highScoreText.isVisible = false
        shareReveal.mode = 2
        shareReveal.start()
        startReveal.mode = 2
        startReveal.start()
        foot.onPointerMove(width / 2.0f, height - foot.clip.height)
        foot.enabled = true
        footRevealController.mode = 1
        footRevealController.start()
        ballRespawnTime = App.time + 1000
    }

    /**
     * Called once or more per timer tick with a step no longer than about 16 ms, so ball motion
     * advances in small, even increments.
     */
    private fun updateFrame (dt:Long){
        ball?.update(dt)
        // The strict < means the ball appears on the first step after the deadline has passed.
        if (ballRespawnTime != -1L && ballRespawnTime < App.time) {
            ballRespawnTime = -1L
            spawnBall()
        }
        for (holder in balls) {
            if (holder.image.isVisible) {
                holder.image.rotation += dt * holder.tolerance
            }
        }
    }

    private fun updateLives() {
        for (i in 0 until 3) {
            // Shows lives - 1 icons: at 3 lives icons 0 and 1 are visible, and at 1 life none are.
            balls[i].image.isVisible = i < lives - 1
        }
    }

    private fun updateScoreText() {
        scoreText.text = "" + score
    }
    
    private val motionListener: ObjectEventListener<TouchEvent> = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            // Marks the event as not handled so it stays available to other listeners; dispatch
            // uses action codes 0, 1 and 2.
            value.isHandled = false
            when (value.action) {
                0 -> touchDown(value)
                1 -> touchIgnored(value)
                2 -> touchMove(value)
            }
        }
    }

    /**
     * Detaches every listener that onStart and the constructor added and stops the timer; a ball
     * still on screen is faded out through its own Reveal instead of being removed at once.
     */
    override fun onStop() {
        startButton.clickEvent.remove(startListener)
        shareButton.clickEvent.remove(shareListener)
        exitButton.clickEvent.remove(exitListener)
        timer.stop()
        timer.tickEvent.remove(timerListener)
        onMotion.remove(motionListener)
        ball?.let {
            val reveal = Reveal(it.clip)
            reveal.container = this
            reveal.mode = 2
            reveal.start()
        }
    }

    /**
     * Order matters: the shoe tracker and footRevealController must exist before spawnBall and
     * before they are added to tasks. The stored high score is loaded here so the first game can
     * compare against it.
     */
    override fun onStart() {
        val map = HashMap<String, String>()
        map["action"] = "start"
        Analytics.sendEvent("game_football", map)
        val uiScale = view.stage.ui.scale
        val textures: UiAtlas = YoStage.instance.textStyle
        val dialog = createDialog()
        dialog.delay = 3000
        dialog.duration = 5000
        dialog.label.text = LocalizedStrings.formatString("Score {0} points", "100")
        dialog.startAfterDelay()
        background.alpha = .4f
        onMotion.add(motionListener)
        timer = RsTimer(16)
        lastFrameTime = App.time
        timer.tickEvent.add(timerListener)
        timer.start()
        val image = TextureBitmap(textures.getTexture("soccer-shoe"))
        image.isInteractive = false
        addChild(image)
        foot = FootballSwipeTracker(this, image)
        foot.smoothedSpeed = 15 * uiScale
        image.pivotX = image.width / 2 / image.scale
        image.pivotY = foot.smoothedSpeed
        footRevealController = Reveal(foot.clip)
        highScore = GameOptions.Football.highScore.toLong()
        updateScoreText()
        spawnBall()
        this.tasks.add(Reveal(exitButton))
        this.tasks.add(Reveal(bottomLeft))
        this.tasks.add(Reveal(highScoreText))
        this.tasks.add(footRevealController)
        this.tasks.add(startReveal)
        this.tasks.add(shareReveal)
    }

    /**
     * Detaches the current ball even after game over, but a life is spent only while a game is
     * running. With lives left it plays one of two gasp sounds, chosen at random, and schedules a
     * respawn in one second; at zero it plays a different sound and ends the game.
     */
    fun onBallLost(ball: FootballBall) {
        val ball = this.ball
        if (ball != null) {
            ball.onStep()
            removeChild(ball.clip)
            this.ball = null
        }
        if (gameOver) return
        lives--
        updateLives()
        playSound(if (lives > 0) "man_gasp-0" + (1 + (kotlin.random.Random.nextFloat() * 2).toInt()) else "bus_ouch", 1f, Float.NaN)
        if (lives > 0) {
            ballRespawnTime = App.time + 1000
        } else {
            endGame()
        }
    }

    /**
     * Each goal adds a point. Score 100 shows the win message; otherwise the first time a game
     * passes a nonzero high score shows a high-score message. Every tenth point also raises the
     * level and rescales the ball; if nothing else set a message, the score itself is shown, for
     * example "20".
     */
    fun onGoalScored() {
        score++
        var message:String? = null
        if (score == 100L) {
            message = LocalizedStrings.translate("You won!")
            val map = HashMap<String, String>()
            map["action"] = "prize_score"
            Analytics.sendEvent("game_football", map)
        } else if (score > highScore && highScore != 0L && !highScoreNotified) {
            highScoreNotified = true
            message = LocalizedStrings.translate("High Score")
        }
        updateScoreText()
        if (score % 10 == 0L) {
            if (message == null) {
                message = "" + score
            }
            levelSettings.applyLevel(levelSettings.level + 1)
            // Needs a live ball: checkNotNull throws IllegalStateException if the ball was already
            // removed.
            checkNotNull(ball).animateScaleTo(levelSettings.spinScale)
        }
        if (message != null) {
            val newScoreDialog = createDialog()
            newScoreDialog.delay = 5000
            newScoreDialog.label.text = message
            newScoreDialog.startAfterDelay()
            playSound("bus_applause", 1f, Float.NaN)
        }
    }

    override fun onValidate() {
        background.setSize(width, height)
        val topInset = view.window.topInset.toFloat()
        val dx = 8f
        // Positions are rounded to whole pixels; the exit button sits 8 scaled units from the
        // top-left corner, below the window's top inset.
        exitButton.x = (uiScale * dx).roundToInt().toFloat()
        exitButton.y = (uiScale * dx + topInset).roundToInt().toFloat()
        shareButton.validate()
        shareButton.x = (width - shareButton.width - uiScale * dx).roundToInt().toFloat()
        shareButton.y = (topInset + dx * uiScale).roundToInt().toFloat()
        startButton.x = width / 2 - startButton.width / 2
        startButton.y = height - startButton.height - 40 * uiScale
        bottomLeft.x = 10 * uiScale
        bottomLeft.y = height - bottomLeft.height
        val dy = 4 * uiScale
        highScoreText.x = width / 2
        highScoreText.y = height - dy
        highScoreText.pivotX = highScoreText.width / 2
        highScoreText.pivotY = highScoreText.height
        // Reads the lateinit foot, so the first layout must come after onStart.
        foot.onPointerMove(width / 2.0f, height - foot.clip.height)
    }

    fun playSound(name: String, volume: Float, x: Float) {
        val channel = soundPool
        // Maps a screen x in 0..width to a stereo pan in -1..1, for example x = width/4 gives
        // -0.5; NaN means centered.
        val pan = if (!x.isNaN()) x / width * 2 - 1 else 0f
        channel.play("core/" + name, 1.0f * volume, pan, 0)
    }

    private fun touchDown(k: TouchEvent) {
        k.consumed = true
        dragFoot(k)
    }

    private fun touchIgnored(k1: TouchEvent) {
    }

    private fun touchMove(k2: TouchEvent) {
        dragFoot(k2)
    }

    /**
     * Converts the pointer to local space and sets the shoe target a tenth of the density in dpi
     * to the left and four tenths above the finger. x is clamped to a quarter shoe width from each
     * side, and y to 0 up to a quarter shoe height above the bottom. A collision is tested only
     * while the shoe's vertical velocity is below 0.5.
     */
    private fun dragFoot(k1: TouchEvent) {
        var pos = Point2(k1.pointerX, k1.pointerY)
        globalToLocal(pos, pos)
        if (foot.enabled) {
            val x = (pos.x - DeviceInfo.getDensityDpi().toFloat() * 0.1f).toFloat()
            val y = (pos.y - DeviceInfo.getDensityDpi().toFloat() * 0.4f).toFloat()
            val tx = min(max(x, foot.clip.width * 0.25f), width - foot.clip.width * 0.25f)
            val ty = min(max(y, 0f), height - foot.clip.height * 0.25f)
            foot.onPointerMove(tx, ty)
            ball?.let {
                val footVelocity = foot.velocity
                val footVelocityY = footVelocity.y
                if (footVelocityY < 0.5) {
                    it.resolveCollision()
                }
            }
        }
    }

    private val timerListener: ObjectEventListener<RsTimer> = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            val time = App.time
            var dt = time - lastFrameTime
            lastFrameTime = time
            // A gap over 250 ms is treated as a single 16 ms frame, so nothing is replayed after a
            // long pause.
            if (dt > 250) {
                dt = 16
            }
            if (dt <= 16) {
                updateFrame(dt)
            } else {
                // split a long frame into steps of about 16 ms
                val n = (dt / 16f).roundToInt()
                // Long division: dt = 40 gives n = round(2.5) = 3 and ddt = 13, so 39 ms are
                // simulated; dt = 100 gives 6 steps of 16.
                val ddt = dt / n
                for (i in 0 until n) {
                    updateFrame(ddt)
                }
            }
        }
    }

    override fun doDispose() {
        if (soundPoolLazy.isInitialized()) soundPool.dispose()
        super.doDispose()
    }

    companion object {
    }
}
