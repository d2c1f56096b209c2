package yo.landcape.ui.mp;

// Resource ids of this module, named after their hexadecimal value.
public abstract class IntegerIds {
   /**
    * The name is the value in hex: 0x7f060547 = 2130706432 + 394567 = 2131100999.
    */
   public static int integer_7f060547 = 2131100999;
}
