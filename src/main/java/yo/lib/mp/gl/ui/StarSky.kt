package yo.lib.mp.gl.ui

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.animator.Animator
import rs.lib.mp.animator.Property
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.ui.ControlStyle
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory

/**
 * A message shown over the landscape that flies away: centred on its x/y, it grows from
 * startScale to endScale over duration ms while it drifts by its own height (direction 1 up,
 * 2 down), and fades out over the second half. onFadeOut fires when the fading starts, onFinish
 * when it has ended and the popup has left its container.
 */
class StarSky(controlStyle: ControlStyle, private val container: DisplayObjectContainer) : DisplayObjectContainer() {
    val label: TextField = TextFieldFactory.create(controlStyle.largeFontStyle)
    var direction = 1
    var startScale = 1f
    var endScale = 1f
    var duration = 1000L
    val onFadeOut = FunctionSignal<Any?>()
    val onFinish = FunctionSignal<Any?>()

    private var progress = 0f
    private var startY = 0f
    private var fading = false
    private val animator = PropertyAnimator.ofFloat(this, progressProperty, 0f, 1f)

    init {
        addChild(label)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                container.removeChild(this@StarSky)
                onFinish.fire(null)
            }
        })
    }

    fun start() {
        label.x = -label.width / 2
        label.y = -label.height / 2
        startY = y
        fading = false
        container.addChild(this)
        animator.duration = duration
        animator.start()
    }

    private fun setProgress(p: Float) {
        progress = p
        val scale = startScale + (endScale - startScale) * p
        scaleX = scale
        scaleY = scale
        val drift = label.height * p
        y = if (direction == 2) startY + drift else startY - drift
        if (p > .5f) {
            if (!fading) {
                fading = true
                onFadeOut.fire(null)
            }
            label.alpha = (1 - p) * 2
        } else {
            label.alpha = 1f
        }
    }

    /**
     * ms that startAfterDelay waits before it starts the popup (FootballGame's messages).
     */
    var delay = 0L

    fun startAfterDelay() {
        if (delay <= 0L) {
            start()
            return
        }
        val timer = RsTimer(delay, 1)
        timer.tickEvent.addOnce(object : ObjectEventListener<RsTimer> {
            override fun onEvent(value: RsTimer) {
                start()
            }
        })
        timer.start()
    }

    private companion object {
        val progressProperty = object : Property<StarSky, Float>("progress") {
            override fun get(obj: StarSky): Float = obj.progress
            override fun set(obj: StarSky, value: Float) {
                obj.setProgress(value)
            }
        }
    }
}
