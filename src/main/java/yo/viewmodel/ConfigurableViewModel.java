/*
 * Passes its constructor value on to Flag and adds a separate boolean field that is false until
 * set.
 */
package yo.viewmodel;

public final class ConfigurableViewModel extends Flag {
    private boolean flag;

    public ConfigurableViewModel(boolean value) {
        super(value);
    }

    public final boolean getFlag() {
        return this.flag;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
    }
}
