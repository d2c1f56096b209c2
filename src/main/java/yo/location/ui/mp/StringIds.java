/*
 * Despite the class name, the named fields hold R.layout ids for the search and properties
 * fragments, not string ids. The other fields are fixed numeric literals kept in source and are
 * never regenerated from R. All of them are non-final and can be reassigned.
 */
package yo.location.ui.mp;

import yo.app.R;

public abstract class StringIds {
    public static int string7f0e0121 = 2131624225;
    public static int string7f0e0122 = 2131624226;
    public static int string7f0e0123 = 2131624227;
    public static int string7f0e0125 = 2131624229;
    public static int string7f0e0126 = 2131624230;
    public static int string7f0e0127 = 2131624231;
    public static int string7f0e0128 = 2131624232;
    public static int string7f0e012b = 2131624235;
    public static int string7f0e0259 = 2131624537;
    public static int stringSlotE = R.layout.location_search_fragment;
    public static int stringSlotB = R.layout.location_search_fragment_full;
    public static int locationPropertiesLayout = R.layout.location_properties_fragment;
}
