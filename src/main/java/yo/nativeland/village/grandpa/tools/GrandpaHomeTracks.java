/*
 * Singleton holding fixed lists of animation track names: four head-turn tracks, four home-in
 * tracks and three home-out tracks. Each getter returns the stored array rather than a copy, so a
 * write into it is seen by every later caller of that getter.
 */
package yo.nativeland.village.grandpa.tools;

public final class GrandpaHomeTracks {
    public static final GrandpaHomeTracks instance = new GrandpaHomeTracks();
    private static final String[] homeOutTracks = new String[]{"home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out"};
    private static final String[] homeInTracks = new String[]{"home_in/scene", "home_in/direct", "home_in", "home_in/scene_pig2"};
    private static final String[] headTurnTracks = new String[]{"tracks/head1/right_profil", "tracks/head1/34", "tracks/head1/34_to_anfas", "tracks/head1/anfas_to_flip34"};

    private GrandpaHomeTracks() {
    }

    public final String[] getHeadTurnTracks() {
        return headTurnTracks;
    }

    public final String[] getHomeInTracks() {
        return homeInTracks;
    }

    public final String[] getHomeOutTracks() {
        return homeOutTracks;
    }

}
