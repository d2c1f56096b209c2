/*
 * Passes true to the Flag constructor and adds a separate boolean field that is false until set.
 */
package yo.viewmodel;

public final class EnabledViewModel extends Flag {
    private boolean flag;

    public EnabledViewModel() {
        super(true);
    }

    public final boolean getFlag() {
        return this.flag;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
    }
}
