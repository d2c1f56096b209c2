package yo.landcape.ui.mp;

import yo.app.R;

// Resource ids of this module, named after their hexadecimal value.
public abstract class ThemeIds {
   /**
    * 0x7f1505ee = 2130706432 + 1377774 = 2132084206.
    */
   public static int theme_7f1505ee = 2132084206;
    public static int popupTheme = R.style.CommentPopupTheme;
}
