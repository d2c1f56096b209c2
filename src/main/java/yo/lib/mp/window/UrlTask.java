/*
 * Task base carrying a URL and its own finished flag, held separately from whatever state Task2
 * keeps.
 */
package yo.lib.mp.window;

import rs.core.task.Task2;

public abstract class UrlTask extends Task2 {
    private boolean finished;
    private String url;

    public final String getUrl() {
        return this.url;
    }

    public final boolean isFinished2() {
        return this.finished;
    }

    public final void setFinished2(boolean value) {
        this.finished = value;
    }

    public final void setUrl(String value) {
        this.url = value;
    }
}
