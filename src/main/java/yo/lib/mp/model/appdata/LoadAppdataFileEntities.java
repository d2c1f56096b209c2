package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import rs.core.App;
import rs.core.task.CoroutineTask;

import yo.sqldelight.AppdataFiles;

/**
 * Loads the app data file entities from the database.
 */
public final class LoadAppdataFileEntities extends CoroutineTask {
    /**
     * Filled by doRun; rows are appended and the list is not cleared first, so a second run adds
     * every row again.
     */
    private final List<AppdataFiles> entities = new ArrayList();

    public LoadAppdataFileEntities() {
        super(App.taskScope());
    }

    @Override
    public void doRun() {
        // Runs the getAll query synchronously and copies each returned row into entities, in query
        // order.
        for (AppdataFiles i : database.DatabaseProvider.INSTANCE.getDatabase().getAppdataFilesQueries().getAll().executeAsList()) {
            entities.add(i);
        }
    }

    public final List<AppdataFiles> getEntities() {
        return entities;
    }
}
