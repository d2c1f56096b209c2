package yo.landcape.ui.mp;

import yo.app.R;

// Layouts of this module that the organizer inflates.
public abstract class LayoutIds {
    public static int create_landscape_item = R.layout.create_landscape_item;
}
