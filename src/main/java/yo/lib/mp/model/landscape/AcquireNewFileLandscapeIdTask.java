/*
 * Reserves a new landscape id by creating a uniquely named folder, p plus a unique id, in storage
 * directory 6.
 */
package yo.lib.mp.model.landscape;

import rs.core.App;
import rs.core.file.DirectoryPath;
import rs.core.system.DeviceInfo;

import yo.lib.mp.model.Disk;

public final class AcquireNewFileLandscapeIdTask extends AcquireNewLandscapeIdTask {
    @Override
    public void doRun() {
        String path = Disk.getStorageDirPath(6);
        setLandscapeName("p" + App.newUniqueId());
        String id = path + "/" + getLandscapeName();
        if (DeviceInfo.INSTANCE.isAvailable()) {
            id = "file://" + id;
        }
        // If the folder cannot be created, the id is set to null.
        setId(!new DirectoryPath(id).mkdirs() ? null : id);
    }
}
