package rs.lib.mp.sound;

/**
 * A sample of a pool that loops while its volume is above zero and it is neither muted nor
 * disabled. A loop made with its own pool disposes that pool with itself.
 */
public class LoopSound {
    private final SoundInstance sound;
    private final SoundManagerBase ownPool;
    private String name;
    private float volume = 1f;
    private float pitch = 1f;
    private boolean muted;
    private boolean enabled = true;

    public LoopSound(SoundInstance sound) {
        this(sound, null);
    }

    public LoopSound(SoundInstance sound, SoundManagerBase ownPool) {
        this.sound = sound;
        this.ownPool = ownPool;
        sound.setLoopCount(-1);
    }

    public SoundInstance getSound() {
        return sound;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSoundName(String name) {
        setName(name);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        update();
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        update();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        update();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        sound.setPaused(!enabled);
    }

    public void play() {
        update();
        sound.play2();
    }

    /** Hands volume, mute and pitch on to the sample. */
    public void update() {
        if (sound.isDisposed()) return;
        sound.setRate(pitch);
        sound.setVolume(muted ? 0f : volume);
    }

    public void dispose() {
        sound.dispose();
        if (ownPool != null) ownPool.dispose();
    }
}
