package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import rs.core.event.UnitSignal

/**
 * Play and pause of the radar animation. A click asks for the action the button shows and then
 * shows the other one. While waiting for the first frames it takes no clicks.
 */
class RadarPlayButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageButton(context, attrs, defStyleAttr) {
    enum class ActionState { ACTION_PLAY, ACTION_PAUSE }

    val playSignal = UnitSignal()
    val pauseSignal = UnitSignal()
    private var actionState = ActionState.ACTION_PLAY

    init {
        setActionState(ActionState.ACTION_PLAY)
        setOnClickListener { onClick() }
    }

    fun setActionState(state: ActionState) {
        actionState = state
        setImageResource(if (state == ActionState.ACTION_PLAY) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
    }

    fun setWaiting() {
        isEnabled = false
        alpha = 0.5f
    }

    fun setReady() {
        isEnabled = true
        alpha = 1f
    }

    private fun onClick() {
        if (actionState == ActionState.ACTION_PLAY) {
            setActionState(ActionState.ACTION_PAUSE)
            playSignal.fire()
        } else {
            setActionState(ActionState.ACTION_PLAY)
            pauseSignal.fire()
        }
    }
}
