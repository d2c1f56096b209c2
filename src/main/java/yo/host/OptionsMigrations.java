/*
 * Extends the options load so that, once the options JSON is loaded, the migration tasks that
 * report a need are queued. The locations JSON migration and the server locations migration are
 * checked for every install, and the landscape migration only for installs whose recorded version
 * code is below 1184.
 */
package yo.host;

import rs.core.task.Task2;
import yo.core.options.GeneralOptions;
import yo.core.options.OptionsLoadTask;
import yo.host.migration.LandscapeMigrationTask;
import yo.host.migration.LocationsJsonMigrationTask;
import yo.host.migration.ServerLocationsMigrationTask;

public final class OptionsMigrations extends OptionsLoadTask {
    @Override
    protected void onLoaded() {
        Task2 t = new LocationsJsonMigrationTask(getJson());
        if (t.getNeed()) {
            // Adds the task with false and "successive", unlike the landscape migration below,
            // which uses the plain add.
            add(t, false, "successive");
        }

        Task2 t2 = new ServerLocationsMigrationTask(getJson());
        if (t2.getNeed()) {
            add(t2, false, "successive");
        }

        int code = GeneralOptions.INSTANCE.getInstallVersionCodeInt();

        // Compares against the version code the app was first installed with, not the running
        // version.
        if (code < 1184) {
            Task2 t3 = new LandscapeMigrationTask(getJson());
            if (t3.getNeed()) {
                add(t3);
            }
        }
    }
}
