/*
 * Singleton holding fixed lists of home-out and home-in animation track names. The getters hand
 * out the stored arrays themselves, so a caller writing into one changes it for every caller.
 */
package yo.nativeland.village.grandma.tools;

public final class GrandmaHomeTracks {
    public static final GrandmaHomeTracks instance = new GrandmaHomeTracks();

    private static final String[] homeOutTracks = new String[]{"home_out/default", "home_out/default2"};
    private static final String[] homeInTracks = new String[]{"home_in/default"};

    private GrandmaHomeTracks() {
    }

    public final String[] getHomeInTracks() {
        return homeInTracks;
    }

    public final String[] getHomeOutTracks() {
        return homeOutTracks;
    }

}
