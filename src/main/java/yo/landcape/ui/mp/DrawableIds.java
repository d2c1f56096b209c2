/*
 * Maps the drawable names this module uses to resource ids. Some fields are taken from the app's
 * generated R class and others are fixed numbers. ActionIconMapper reads several of the numbered
 * fields to pick its action icons.
 */
package yo.landcape.ui.mp;

import yo.app.R;

// Resource ids of this module, named after their hexadecimal value.
public abstract class DrawableIds {
    public static int ic_add_item_0 = R.drawable.ic_add_item_0;
    public static int ic_add_item_1 = R.drawable.ic_add_item_1;
    public static int ic_add_item_2 = R.drawable.ic_add_item_2;
   /**
    * The numbered fields are literals with no link to R, so they keep these values when the
    * R-backed fields change with regenerated resources.
    */
   public static int drawable_7f080122 = 2131231010;
   public static int drawable_7f080138 = 2131231032;
   public static int drawable_7f080139 = 2131231033;
   public static int drawable_7f08013a = 2131231034;
   public static int drawable_7f08013f = 2131231039;
   public static int drawable_7f080142 = 2131231042;
   public static int drawable_7f080143 = 2131231043;
   public static int drawable_7f080144 = 2131231044;
   public static int drawable_7f080147 = 2131231047;
   public static int drawable_7f080148 = 2131231048;
   public static int drawable_7f080170 = 2131231088;
   public static int drawable_7f0801a8 = 2131231144;
   public static int drawable_7f0801ad = 2131231149;
   public static int drawable_7f0801ae = 2131231150;
   public static int drawable_7f080213 = 2131231251;
    /**
     * Each ic_action suffix equals an action id that ActionIconMapper accepts, but that mapper
     * returns other fields. Editing these six does not change the icons it picks.
     */
    public static int ic_action_1 = R.drawable.ic_landscape_properties;
    public static int ic_action_256 = R.drawable.ic_landscape_rename;
    public static int ic_action_65536 = R.drawable.ic_landscape_edit;
    public static int ic_action_1048576 = R.drawable.ic_landscape_sky;
    public static int ic_action_16777216 = R.drawable.ic_landscape_restore_view;
    public static int ic_action_268435456 = R.drawable.ic_landscape_sky_edge;
    /**
     * icEdit holds the same drawable as ic_action_65536, so both names resolve to one resource.
     */
    public static int icEdit = R.drawable.ic_landscape_edit;
    public static int icReport = R.drawable.ic_comment_report;
    public static int icBlock = R.drawable.ic_comment_block;
    public static int icBan = R.drawable.ic_comment_ban;
    public static int thumbnailPlaceholder = R.drawable.landscape_thumbnail_placeholder;
    public static int add = R.drawable.ic_category_add;
}
