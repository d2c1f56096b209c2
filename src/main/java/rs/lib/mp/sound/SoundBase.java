package rs.lib.mp.sound;

/**
 * A streamed player of one file under a {@link SoundManager}; the platform's subclass plays it.
 * It plays while active, loaded and enabled.
 */
public abstract class SoundBase {
    protected final SoundManager manager;

    public SoundBase(SoundManager manager) {
        this.manager = manager;
    }

    public abstract void load();

    public abstract void setActive(boolean value);

    public abstract void setEnabled(boolean value);

    public abstract void setVolume(float value);

    public abstract void setPan(float value);

    public abstract void setLooping(boolean value);

    public abstract boolean isPlaying();

    /** Seconds from the start. */
    public abstract float getPosition();

    public abstract void release();
}
