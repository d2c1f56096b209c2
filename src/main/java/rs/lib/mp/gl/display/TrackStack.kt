package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.TrackPlayer

/** Clips of one figure, by name; the selected one is shown, each through its own player. */
class TrackStack(private val clips: Array<FrameSequenceTexture>) : DisplayObjectContainer() {

    private val players = HashMap<String, TrackPlayer>()

    /** The player of the clip named [name], made on first use; null for an unknown name. */
    fun getTrack(name: String): TrackPlayer? {
        players[name]?.let { return it }
        val clip = clips.firstOrNull { it.name == name } ?: return null
        return TrackPlayer(clip).also { players[name] = it }
    }

    /** Shows the clip of [track] in place of the one shown. */
    fun addTrack(track: TrackPlayer) {
        if (track.clip.parent === this) return
        removeChildren()
        addChild(track.clip)
    }

    fun selectTrack(name: String): TrackPlayer {
        val track = checkNotNull(getTrack(name)) { "track not found, name=$name" }
        addTrack(track)
        return track
    }

    fun createTrack(name: String): TrackPlayer = selectTrack(name)

    override fun doBeforeChildrenDispose() {
        for (player in players.values) player.isPlay = false
        players.clear()
    }
}
