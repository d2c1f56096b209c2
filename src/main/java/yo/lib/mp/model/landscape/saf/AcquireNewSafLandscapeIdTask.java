/*
 * Reserves a new landscape id as a folder in the SAF-managed MY landscape directory, using that
 * folder's document URI as the id. doStart checks whether the storage directory is available; if
 * it is not, doStart drops the stored folder, fires the major-change signal and sets up a
 * file-based child task. doRun then either delegates to that child and copies its name and id, or
 * creates the SAF subfolder itself.
 */
package yo.lib.mp.model.landscape.saf;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import rs.core.App;
import rs.core.MpLoggerKt;

import yo.lib.mp.model.YoStorageExtensionsKt;
import yo.lib.mp.model.landscape.AcquireNewFileLandscapeIdTask;
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask;
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier;
import yo.lib.mp.model.storage.YoStorage;
import yo.lib.util.DocumentFileUtil;

public final class AcquireNewSafLandscapeIdTask extends AcquireNewLandscapeIdTask {
    /**
     * Non-null only when doStart found SAF storage unavailable; it decides which path doRun takes.
     */
    private AcquireNewFileLandscapeIdTask childTask;

    @Override
    public void doRun() {
        // The child's doRun is called directly rather than started as a task, so its name and id
        // are ready to copy on the next lines.
        AcquireNewFileLandscapeIdTask task = this.childTask;
        if (task != null) {
            task.doRun();
            setLandscapeName(task.getLandscapeName());
            setId(task.getId());
            return;
        }
        MpLoggerKt.log("AuthorLandscape.LandscapeStorage", "acquiring landscape id ...");
        LandscapeStorage storage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        DocumentFile docFolder = storage.findOrCreateDir(LandscapeStorage.StorageDirType.MY);
        // Without a MY folder, the task returns having set neither a name nor an id.
        if (docFolder == null) {
            return;
        }
        setLandscapeName("p" + App.newUniqueId());
        DocumentFileUtil util = DocumentFileUtil.INSTANCE;
        String name = getLandscapeName();
        if (name == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String id = null;
        DocumentFile subfolderDocFile = util.findOrCreateDirectory(docFolder, name);
        if (subfolderDocFile != null) {
            Uri uri = subfolderDocFile.getUri();
            if (uri != null) {
                id = uri.toString();
                MpLoggerKt.log("AuthorLandscape.LandscapeStorage", "new landscape id " + id);
            }
        }
        // id is null when the subfolder or its URI cannot be obtained.
        setId(id);
    }

    /**
     * Start creates {@link AcquireNewFileLandscapeIdTask} child task if SAF not available.
     * If not available, dispatch event to party interested in this.
     * Forget the SAF folder.
     */
    @Override
    protected void doStart() {
        LandscapeStorage storage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        if (!storage.isStorageDirAvailable()) {
            MpLoggerKt.log("AuthorLandscape.LandscapeStorage", "SAF storage NOT available");
            storage.forgetCurrentStorageFolder();
            LandscapeStorageNotifier.INSTANCE.dispatchMajorChange();
            this.childTask = new AcquireNewFileLandscapeIdTask();
        }
        super.doStart();
    }
}
