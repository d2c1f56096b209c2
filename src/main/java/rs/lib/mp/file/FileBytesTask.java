/*
 * Coroutine task base that holds a byte array result; subclasses store it with setData, and
 * getData returns null until then.
 */
package rs.lib.mp.file;

import rs.core.App;
import rs.core.task.CoroutineTask;

public abstract class FileBytesTask extends CoroutineTask {
    private byte[] data;

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public FileBytesTask() {
        // Runs in the app's coroutine scope.
        super(App.getCoroutineScope());
    }
}
