/*
 * Holds string ids as numeric literals plus a set of layout ids read from the app's R.layout, all
 * as mutable static ints.
 */
package yo.landcape.ui.mp;

import yo.app.R;

// Resource ids of this module, named after their hexadecimal value.
public abstract class StringIds {
   public static int string_7f0e003a = 2131623994;
   public static int string_7f0e0050 = 2131624016;
   public static int string_7f0e005f = 2131624031;
   public static int string_7f0e00c6 = 2131624134;
   public static int string_7f0e00c7 = 2131624135;
   public static int string_7f0e00c9 = 2131624137;
   public static int string_7f0e00ca = 2131624138;
   public static int string_7f0e00cb = 2131624139;
   public static int string_7f0e00cc = 2131624140;
   public static int string_7f0e00cd = 2131624141;
   public static int string_7f0e00d1 = 2131624145;
   public static int string_7f0e00d8 = 2131624152;
   public static int string_7f0e01dc = 2131624412;
   public static int string_7f0e0202 = 2131624450;
    /**
     * From here on the fields hold R.layout values, so they are layout ids even though the class
     * is named for strings.
     */
    public static int emptyCard = R.layout.landscape_card_empty;
    public static int progress_card = R.layout.landscape_card_progress;
    public static int row_cell = R.layout.organizer_row_cell;
    /**
     * landscapeCardPortrait and landscapeCardLandscape resolve to the same layout, so choosing
     * between them by orientation yields one header.
     */
    public static int landscapeCardPortrait = R.layout.landscape_card_header;
    public static int landscapeCardLandscape = R.layout.landscape_card_header;
    public static int landscapeCardLayout = R.layout.empty_activity;
    public static int categoryActions = R.layout.category_actions;
}
