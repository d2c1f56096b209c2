package yo.landcape.ui.mp;

import yo.app.R;

// Resource ids of this module, named after their hexadecimal value.
public abstract class StyleIds {
   /**
    * 0x7f100000 = 2130706432 + 1048576 = 2131755008.
    */
   public static int style_7f100000 = 2131755008;
   public static int style_7f10000d = 2131755021;
    public static int action_mode_menu = R.menu.landscape_action_mode;
    public static int commentMenu = R.menu.comment_actions;
}
