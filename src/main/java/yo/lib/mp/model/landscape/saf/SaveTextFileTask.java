package yo.lib.mp.model.landscape.saf;

import rs.core.App;
import rs.core.task.CoroutineTask;

public final class SaveTextFileTask extends CoroutineTask {
    public SaveTextFileTask() {
        // Runs on the app's thread controller, like the other coroutine tasks.
        super(App.getThreadController());
    }
}
