package yo.landcape.ui.mp;

// Resource ids of this module, named after their hexadecimal value.
public abstract class DimenIds {
   /**
    * 0x7f0700a5 = 2130706432 + 458917 = 2131165349. Keep each name and value in step.
    */
   public static int dimen_7f0700a5 = 2131165349;
   public static int dimen_7f070196 = 2131165590;
   public static int dimen_7f070660 = 2131166816;
   public static int thumbnailSize = yo.app.R.dimen.landscape_thumbnail_size;
   public static int header_height = yo.app.R.dimen.header_height;
}
