package yo.landcape.ui.mp;

import yo.app.R;

// Layouts of this module that the organizer inflates.
public abstract class LayoutIds {
    public static int landscape_item = R.layout.landscape_item;
    public static int placeholder_category_item = R.layout.placeholder_category_item;
    public static int random_category_item = R.layout.random_category_item;
    public static int create_landscape_item = R.layout.create_landscape_item;
}
