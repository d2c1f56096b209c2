/*
 * Inflates the bar's layout straight into itself, then looks up the timeline and play button by id
 * on each call, so both getters return the views from that one layout.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.app.R

/**
 * The radar's bottom bar: the timeline, with the play button beside it in landscape.
 */
class RadarTimeControlBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.radar_time_control_bar, this, true)
    }

    /**
     * requireViewById throws rather than returning null when the layout lacks the id.
     */
    fun getTimeLineSeekBar(): TimeLineSeekBar = requireViewById(R.id.time_line_seek_bar)

    fun getPlayButton(): RadarPlayButton = requireViewById(R.id.play_button)

    fun setPlayVisible(visible: Boolean) {
        getPlayButton().setVisibleOrGone(visible)
    }
}
