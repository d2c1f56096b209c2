/*
 * Collects the view and menu item ids of this module. Named fields are copied from the app's R.id
 * when the class is first loaded, and numbered fields are fixed literals. Every field is public,
 * static and not final, so none is a compile-time constant. That is why callers such as
 * MenuActions compare them in if chains: a switch case label would not accept them. Any assignment
 * to a field changes every later lookup.
 */
package yo.landcape.ui.mp;

import yo.app.R;

// Resource ids of this module, named after their hexadecimal value.
public abstract class ViewIds {
    /**
     * These R-backed ids are read during class initialization, so each holds whatever the app's R
     * class holds at that moment.
     */
    public static int thumbnail_container = R.id.thumbnail_container;
    public static int bottom_button = R.id.bottom_button;
    public static int categories_list = R.id.categories_list;
   /**
    * The numbered ids are literals rather than references to R, so they keep these values even if
    * the generated ids move. They are not in numeric order, so look one up by name, not by
    * position.
    */
   public static int view_7f0b029b = 2131427995;
   public static int view_7f0b02bf = 2131428031;
   public static int view_7f0b02fc = 2131428092;
   public static int view_7f0b02fe = 2131428094;
   public static int view_7f0b02ff = 2131428095;
   public static int view_7f0b0302 = 2131428098;
   public static int view_7f0b0303 = 2131428099;
   public static int view_7f0b030f = 2131428111;
   public static int view_7f0b0317 = 2131428119;
   public static int view_7f0b0345 = 2131428165;
   public static int view_7f0b0348 = 2131428168;
   public static int view_7f0b0350 = 2131428176;
   public static int view_7f0b0351 = 2131428177;
   public static int view_7f0b0352 = 2131428178;
   public static int view_7f0b0353 = 2131428179;
   public static int view_7f0b0379 = 2131428217;
   public static int view_7f0b037b = 2131428219;
   public static int view_7f0b0390 = 2131428240;
   public static int view_7f0b03be = 2131428286;
   public static int view_7f0b03ca = 2131428298;
   public static int view_7f0b03e5 = 2131428325;
   public static int view_7f0b0405 = 2131428357;
   public static int view_7f0b040a = 2131428362;
   public static int view_7f0b046a = 2131428458;
   public static int view_7f0b046c = 2131428460;
   public static int view_7f0b04a0 = 2131428512;
   /**
    * view_7f0b0048 and view_7f0b0059 are the only two menu item ids MenuActions accepts; they map
    * to action flags 4096 and 16. Any other id makes it throw.
    */
   public static int view_7f0b0048 = 2131427400;
   public static int view_7f0b04d9 = 2131428569;
   public static int view_7f0b004a = 2131427402;
   public static int view_7f0b04dc = 2131428572;
   public static int view_7f0b0056 = 2131427414;
   public static int view_7f0b0532 = 2131428658;
   public static int view_7f0b0059 = 2131427417;
   public static int view_7f0b0537 = 2131428663;
   public static int view_7f0b006d = 2131427437;
   public static int view_7f0b05b2 = 2131428786;
   public static int view_7f0b00a1 = 2131427489;
   public static int view_7f0b05b5 = 2131428789;
   public static int view_7f0b00d6 = 2131427542;
   public static int view_7f0b05d0 = 2131428816;
   public static int view_7f0b00de = 2131427550;
   public static int view_7f0b05d1 = 2131428817;
   public static int view_7f0b00ff = 2131427583;
   public static int view_7f0b05d2 = 2131428818;
   public static int view_7f0b0108 = 2131427592;
   public static int view_7f0b05d3 = 2131428819;
   public static int view_7f0b0114 = 2131427604;
   public static int view_7f0b05e0 = 2131428832;
   public static int view_7f0b0119 = 2131427609;
   public static int view_7f0b05ea = 2131428842;
   public static int view_7f0b0126 = 2131427622;
   public static int view_7f0b05f2 = 2131428850;
   public static int view_7f0b0127 = 2131427623;
   public static int view_7f0b0641 = 2131428929;
   public static int view_7f0b0168 = 2131427688;
   public static int view_7f0b0654 = 2131428948;
   public static int view_7f0b01f3 = 2131427827;
   public static int view_7f0b0655 = 2131428949;
   public static int view_7f0b01f9 = 2131427833;
   public static int view_7f0b0656 = 2131428950;
   public static int view_7f0b01fb = 2131427835;
   public static int view_7f0b066b = 2131428971;
   public static int view_7f0b01fc = 2131427836;
   public static int view_7f0b020f = 2131427855;
   public static int view_7f0b0211 = 2131427857;
   public static int view_7f0b0212 = 2131427858;
   public static int view_7f0b0213 = 2131427859;
   public static int view_7f0b0217 = 2131427863;
   public static int view_7f0b0247 = 2131427911;
   public static int view_7f0b0257 = 2131427927;
    /**
     * From here the named fields copy R.id entries one for one, so a field and its R.id name refer
     * to the same id.
     */
    public static int progress = R.id.progress;
    public static int retry_button = R.id.retry_button;
    public static int error_message = R.id.error_message;
    public static int row_container = R.id.row_container;
    public static int cell_frame = R.id.cell_frame;
    /**
     * The action_ ids are plain view ids that MenuActions does not handle. Passing a menu item
     * with one of these ids to toActionFlags ends in an Error.
     */
    public static int action_share = R.id.action_share;
    public static int action_set_as_actual = R.id.action_set_as_actual;
    public static int action_favorite = R.id.action_favorite;
    public static int action_delete = R.id.action_delete;
    public static int send_button = R.id.send_button;
    public static int reply_icon = R.id.reply_icon;
    public static int edit_text = R.id.edit_text;
    public static int overlay = R.id.overlay;
    public static int input_panel = R.id.input_panel;
    public static int avatar = R.id.avatar;
    public static int reply_text = R.id.reply_text;
    public static int title = R.id.title;
    public static int createButton = R.id.createButton;
    public static int galleryButton = R.id.galleryButton;
    public static int landscape_thumbnail_cover = R.id.landscape_thumbnail_cover;
    public static int landscape_cover = R.id.landscape_cover;
    public static int content = R.id.content;
    public static int add = R.id.add;
    /**
     * ViewIds.add is a view id and DrawableIds.add is a drawable id. Both are named add, so
     * qualify them with the class name to avoid passing one where the other is expected.
     */
    public static int categoryButtonsDivider = R.id.categoryButtonsDivider;
    public static int find = R.id.find;
    public static int edit = R.id.edit;
    public static int titleContainer = R.id.titleContainer;
    public static int primaryIcon = R.id.primaryIcon;
    public static int secondaryIcon = R.id.secondaryIcon;
    public static int thumbnail = R.id.thumbnail;
    public static int lockIcon = R.id.lockIcon;
    public static int newIcon = R.id.newIcon;
    public static int adIcon = R.id.adIcon;
    public static int pinnedBadge = R.id.pinnedBadge;
    public static int favoriteBadge = R.id.favoriteBadge;
    public static int statusContainer = R.id.statusContainer;
    public static int properties = R.id.properties;
    public static int backgroundViewContainer = R.id.backgroundViewContainer;
    public static int imageView = R.id.imageView;
    public static int selectionFrame = R.id.selectionFrame;
    /**
     * From here the Java names are camelCase while the R.id names are snake_case. For example,
     * serverInfoSection holds R.id.server_info_section, so search for the snake_case form when
     * tracing a field to its layout.
     */
    public static int serverInfoSection = R.id.server_info_section;
    public static int downloadsCountText = R.id.downloads_count_text;
    public static int downloadsProgress = R.id.downloads_progress;
    public static int likeToggle = R.id.like_toggle;
    public static int likesCountText = R.id.likes_count_text;
    public static int likesProgress = R.id.likes_progress;
    public static int likesSection = R.id.likes_section;
    public static int nextAction = R.id.next_action;
}
