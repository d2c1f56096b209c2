package yo.lib.mp.model.landscape.saf;

import rs.core.App;
import rs.core.task.CoroutineTask;

public final class SaveTextFileTask extends CoroutineTask {
    public SaveTextFileTask() {
        // Runs in the app's task scope, like the other coroutine tasks.
        super(App.taskScope());
    }
}
