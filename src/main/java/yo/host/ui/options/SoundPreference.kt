/*
 * A preference row with a slider that sets a sound volume. The slider's progress divided by 100
 * becomes the volume of an AudioSoundManager, so progress 60 gives 0.6. While the user drags, a
 * rain clip plays as a preview at a fixed 0.6. When the drag ends, the clip stops and the change
 * listener receives the progress. savedProgress keeps the value while no view is bound, and each
 * bind moves it between the old and the new SeekBar.
 */
package yo.host.ui.options

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.sound.AudioSoundManager
import rs.lib.android.util.ContextUtils
import rs.lib.mp.sound.SoundFactory
import yo.app.R

class SoundPreference : Preference {
    private var seekBar: SeekBar? = null
    private var savedProgress = 0
    private var previewing = false
    /**
     * Lazy, so the manager is created only on first use, with the preference's context.
     */
    private val androidSound by lazy { AudioSoundManager(context, "sound") }

    /**
     * Created on first preview through the same manager whose volume applyVolume sets.
     */
    private val rainSound by lazy {
        SoundFactory.create(androidSound, "core/rain_universal.ogg")
    }

    constructor(context: Context) : super(context)
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    private var nameView: TextView? = null

    private fun applyVolume() {
        // Throws if called before any view has been bound.
        val seekBar = seekBar ?: throw IllegalStateException("Required value was null.")
        val volume = seekBar.progress/100f
        androidSound.setVolume(volume)
    }

    private fun startPreview() {
        previewing = true
        applyVolume()
        rainSound.setVolume(0.6f)
        rainSound.play()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemView = holder.itemView
        // On rebind, the previous SeekBar's position is saved and its listener removed. A recycled
        // view then stops driving this preference, and the new slider starts where the old one
        // was.
        seekBar?.let {
            savedProgress = it.progress
            it.setOnSeekBarChangeListener(null)
        }
        val seekBar = itemView.findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = savedProgress
        seekBar.setOnSeekBarChangeListener(seekBarListener)
        // A key listener that returns false leaves every key event to the SeekBar's default
        // handling.
        seekBar.setOnKeyListener { _: View?, _: Int, _: KeyEvent? -> false }
        this.seekBar = seekBar
        val nameView = itemView.findViewById<TextView>(R.id.soundName)
        nameView.text = title
        // On API 31 and later, the name text uses the accent colour resolved from the
        // DeviceDefault DayNight theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val ta = ContextUtils.resolveThemeAttributes(context, android.R.style.Theme_DeviceDefault_DayNight, intArrayOf(android.R.attr.colorAccent))
            val textColor = ta.top
            nameView.setTextColor(textColor)
        }
        // The name view is hidden after it has been filled and coloured.
        nameView.setVisibleOrGone(false)
        this.nameView = nameView
    }

    fun stopPreview() {
        if (previewing) {
            androidSound.stop()
        }
    }

    @Suppress("unused")
    fun getProgress() = seekBar?.let { it.progress } ?: savedProgress

    /**
     * Sets saved slider value and changes slider position if the slider is bound.
     */
    fun setProgress(progress: Int) {
        setSavedProgress(progress)
        val seekBar = this.seekBar
        // The slider moves, and a preview starts, only when a view is bound and the value differs.
        // Otherwise only savedProgress changes.
        if (seekBar != null && seekBar.progress != progress) {
            seekBar.progress = progress
            startPreview()
        }
    }

    @Suppress("unused")
    fun setSavedProgress(progress: Int) {
        if (savedProgress == progress) return
        savedProgress = progress
    }

    private val seekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            applyVolume()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            rainSound.play()
            startPreview()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            rainSound.stop()
            // getProgress reads the live slider here, so the listener gets the position where the
            // drag was released.
            onPreferenceChangeListener?.onPreferenceChange(this@SoundPreference, getProgress())
        }
    }

    override fun onDetached() {
        super.onDetached()
        // Stops the sound manager's playback if a preview was started, once the preference leaves
        // its hierarchy.
        stopPreview()
    }

    @Suppress("unused")
    private val soundEventListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(value: Any) {
            handleEvent(value as Event)
        }

        fun handleEvent(event: Event) {
            rainSound.stop()
        }
    }
}
