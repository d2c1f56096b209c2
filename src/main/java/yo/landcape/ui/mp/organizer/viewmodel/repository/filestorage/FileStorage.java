package yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage;

import java.util.List;

import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem;

/**
 * load reports its result through a callback, not a return value; delete and exists report by
 * boolean.
 */
public abstract class FileStorage {
   public abstract boolean exists(String path);

   public abstract boolean delete(LandscapeItem item);

   public abstract void load(LandscapeItem item, kotlin.jvm.functions.Function1<LandscapeItem, kotlin.Unit> callback);

   public abstract boolean isReady();

   public abstract List<LandscapeItem> listFiles2();
}
