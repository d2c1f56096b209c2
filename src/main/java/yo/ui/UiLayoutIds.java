/*
 * Groups integer identifiers for layouts and text views as static fields that other code reads by
 * name.
 */
package yo.ui;

/**
 * The class is abstract and holds only static fields, so it cannot be instantiated directly; the
 * fields are not final, so a write anywhere changes the value every reader sees.
 */
public abstract class UiLayoutIds {
    public static int captionText = 2131428681;
    public static int dialogButton = 2131428389;
    public static int dialogLayout = 2131427734;
    public static int emptyLayout = 2131428211;
    public static int footerLayout = 2131428829;
    public static int headerLayout = 2131428755;
    public static int iconLayout = 2131428525;
    public static int listItemLayout = 2131427931;
    public static int panelLayout = 2131428850;
    public static int rowLayout = 2131428546;
    public static int subtitleText = 2131428680;
    public static int titleText = 2131428679;
    public static int toolbarLayout = 2131428186;
}
