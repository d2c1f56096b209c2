/*
 * Holds integer view ids for the location search and location properties screens in one place, so
 * other code reads them through these fields instead of through R. The first block is numeric
 * literals written in source. The rest copy generated R.id constants when the class is first
 * loaded. Every field is public static and not final, so any code can reassign one, and later
 * readers then see the new value.
 */
package yo.location.ui.mp;

import yo.app.R;

public abstract class IconIds {
    /**
     * These literal ids are fixed in source and are not regenerated from the resource table the
     * way the R-based fields below are. Their declaration order is not numeric.
     */
    public static int id7f0b036a = 2131428202;
    public static int id7f0b036b = 2131428203;
    public static int id7f0b0391 = 2131428241;
    public static int id7f0b03be = 2131428286;
    public static int id7f0b03e6 = 2131428326;
    public static int id7f0b0413 = 2131428371;
    public static int id7f0b0444 = 2131428420;
    public static int id7f0b0491 = 2131428497;
    public static int id7f0b0493 = 2131428499;
    public static int id7f0b049a = 2131428506;
    public static int id7f0b04a0 = 2131428512;
    public static int id7f0b04cd = 2131428557;
    public static int id7f0b0518 = 2131428632;
    public static int id7f0b051a = 2131428634;
    public static int id7f0b051b = 2131428635;
    public static int id7f0b0535 = 2131428661;
    public static int id7f0b0591 = 2131428753;
    public static int id7f0b0592 = 2131428754;
    public static int id7f0b0593 = 2131428755;
    public static int id7f0b05af = 2131428783;
    public static int id7f0b05d5 = 2131428821;
    public static int id7f0b05dd = 2131428829;
    public static int id7f0b05e6 = 2131428838;
    public static int id7f0b05f2 = 2131428850;
    public static int id7f0b0649 = 2131428937;
    public static int id7f0b064a = 2131428938;
    public static int id7f0b0050 = 2131427408;
    public static int id7f0b064b = 2131428939;
    public static int id7f0b0057 = 2131427415;
    public static int id7f0b0666 = 2131428966;
    public static int id7f0b007f = 2131427455;
    public static int id7f0b066c = 2131428972;
    public static int id7f0b0080 = 2131427456;
    public static int id7f0b066d = 2131428973;
    public static int id7f0b00a8 = 2131427496;
    public static int id7f0b0679 = 2131428985;
    public static int id7f0b0136 = 2131427638;
    public static int id7f0b0137 = 2131427639;
    public static int id7f0b0140 = 2131427648;
    public static int id7f0b01b4 = 2131427764;
    public static int id7f0b0217 = 2131427863;
    public static int id7f0b022b = 2131427883;
    public static int id7f0b0231 = 2131427889;
    public static int id7f0b0261 = 2131427937;
    public static int id7f0b0263 = 2131427939;
    public static int id7f0b026a = 2131427946;
    public static int id7f0b029e = 2131427998;
    public static int id7f0b029f = 2131427999;
    public static int id7f0b02a3 = 2131428003;
    public static int id7f0b02ad = 2131428013;
    public static int id7f0b02c4 = 2131428036;
    public static int id7f0b02d0 = 2131428048;
    public static int id7f0b0314 = 2131428116;
    public static int id7f0b0318 = 2131428120;
    public static int id7f0b031a = 2131428122;
    public static int id7f0b035a = 2131428186;
    public static int id7f0b0369 = 2131428201;
    /**
     * From here on, each field copies an R.id constant. A field name and its resource name need
     * not match, so check the R reference rather than relying on the field name.
     */
    public static int content = R.id.location_search_content;
    /**
     * iconSlotBigM and iconSlotBigX point at the search view id and the toolbar id, not at icon
     * resources.
     */
    public static int iconSlotBigM = R.id.location_search_view;
    public static int iconSlotBigX = R.id.toolbar;
    /**
     * backButton through retryButton resolve to location_search ids: the search screen's buttons,
     * editor, and its progress, suggestion, no-results, error and hint sections.
     */
    public static int backButton = R.id.location_search_back;
    public static int clearButton = R.id.location_search_clear;
    public static int voiceButton = R.id.location_search_voice;
    public static int editor = R.id.location_search_editor;
    public static int progressSection = R.id.location_search_progress;
    public static int suggestionsSection = R.id.location_search_suggestions;
    public static int geoLocationButton = R.id.location_search_geo_button;
    public static int noResultsMessage = R.id.location_search_no_results_message;
    public static int noResultsSection = R.id.location_search_no_results;
    public static int errorMessage = R.id.location_search_error_message;
    public static int errorSection = R.id.location_search_error;
    public static int hintSection = R.id.location_search_hint;
    public static int hintText = R.id.location_search_hint_text;
    public static int separator = R.id.location_search_separator;
    public static int suggestionList = R.id.location_search_list;
    public static int retryButton = R.id.location_search_retry;
    /**
     * titleText and summaryText come from the location list ids, not from the search ids.
     */
    public static int titleText = R.id.location_list_title;
    public static int summaryText = R.id.location_list_summary;
    /**
     * The remaining fields cover the location properties screen: its fragment container, the
     * season and home controls, the landscape and details rows, the weather area, and the rename
     * and set-home ids.
     */
    public static int fragmentContainer = R.id.fragment_container;
    public static int seasonSwitch = R.id.location_season_switch;
    public static int overrideSeasonButton = R.id.location_override_season_button;
    public static int seasonName = R.id.location_season_name;
    public static int homeSection = R.id.location_home_section;
    public static int homeIcon = R.id.location_home_icon;
    public static int useCurrentLocationSwitch = R.id.location_use_current_switch;
    public static int homeLocationName = R.id.location_home_name;
    public static int landscapeTitle = R.id.location_landscape_title;
    public static int landscapeName = R.id.location_landscape_name;
    public static int landscapeRow = R.id.location_landscape_row;
    public static int detailsSection = R.id.location_details_section;
    public static int detailsTitle = R.id.location_details_title;
    public static int detailsText = R.id.location_details_text;
    public static int seasonSection = R.id.location_season_section;
    public static int weatherTitle = R.id.location_weather_title;
    public static int weatherContainer = R.id.location_weather_container;
    public static int renameItem = R.id.location_rename;
    public static int setHomeItem = R.id.location_set_home;
    public static int advancedSection = R.id.location_advanced_section;
    public static int advancedTitle = R.id.location_advanced_title;
    public static int weatherList = R.id.location_weather_list;
}
