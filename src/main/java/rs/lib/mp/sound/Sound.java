/*
 * Wraps one streamed player that the manager creates for a path, and keeps the volume, pan, loop
 * count and pause state it last handed to that player. The alias accessors funnel into
 * setLoopCount, setPaused, play and stop. Dispose releases the player and stops later plays.
 */
package rs.lib.mp.sound;

/**
 * One sound file played by its manager's streamed player: play() starts it, stop() ends it, and
 * while paused it keeps its place. Loops when its loop count is not zero.
 */
public class Sound {
    private final SoundBase player;
    private String name;
    private float volume = 1f;
    private float pan;
    private int loopCount;
    private boolean paused;
    private boolean disposed;

    public Sound(SoundManager manager, String path) {
        // The manager's base createPlayer throws UnsupportedOperationException, so constructing a
        // Sound needs a platform subclass of the manager.
        player = manager.createPlayer(path);
        name = path;
    }

    /**
     * Going through the manager also adds the sound to its list, which the manager's stop() walks;
     * a Sound constructed directly is not in that list.
     */
    public static Sound create(SoundManager manager, String path) {
        return manager.createSound(path);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume);
    }

    public float getPan() {
        return pan;
    }

    public void setPan(float pan) {
        this.pan = pan;
        player.setPan(pan);
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
        // Any non-zero count turns looping on, including -1 from setLooping(true); the player
        // receives only on or off, not the count.
        player.setLooping(loopCount != 0);
    }

    public void setLoops(int loops) {
        setLoopCount(loops);
    }

    public boolean getLooping() {
        return loopCount != 0;
    }

    public void setLooping(boolean looping) {
        setLoopCount(looping ? -1 : 0);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Pausing sets the player's enabled flag, which is separate from the active flag that
        // play() and stop() set.
        player.setEnabled(!paused);
    }

    /** True while not paused. */
    public boolean getPlay() {
        return !paused;
    }

    public void setPlay(boolean play) {
        setPaused(!play);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean getPlaying() {
        return isPlaying();
    }

    public void setPlaying(boolean playing) {
        if (playing) play();
        else stop();
    }

    public void preload() {
        player.load();
    }

    public void prepare() {
        preload();
    }

    public void play() {
        // A disposed sound ignores play, so its released player is not made active again.
        if (disposed) return;
        player.setActive(true);
    }

    public void start() {
        play();
    }

    public void stop() {
        player.setActive(false);
    }

    public void cancel() {
        stop();
    }

    public float getPosition() {
        return player.getPosition();
    }

    public float currentTime() {
        return getPosition();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // Repeated calls return here, so release runs at most once.
        if (disposed) return;
        disposed = true;
        player.release();
    }
}
