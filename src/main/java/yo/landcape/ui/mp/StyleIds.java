package yo.landcape.ui.mp;

// Resource ids of this module, named after their hexadecimal value.
public abstract class StyleIds {
   /**
    * 0x7f100000 = 2130706432 + 1048576 = 2131755008.
    */
   public static int style_7f100000 = 2131755008;
   public static int style_7f10000d = 2131755021;
}
