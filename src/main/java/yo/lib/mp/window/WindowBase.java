/*
 * Base holding common window state: visibility, enabled flag, label, title and a start and end
 * time.
 */
package yo.lib.mp.window;

public abstract class WindowBase {
    public boolean visible;
    public boolean enabled;
    public String label;
    private String title;
    public long startTime;
    public long endTime;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String value) {
        this.title = value;
    }
}
