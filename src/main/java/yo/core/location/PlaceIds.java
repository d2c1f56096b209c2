/*
 * Static holder of two fixed groups of place ids. One is a mutable HashSet built from eight
 * default ids, and the other is a separate eight-element array. Both getters return the shared
 * objects themselves, so any change a caller makes is seen by every other caller.
 */
package yo.core.location;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import kotlin.collections.CollectionsKt;

public abstract class PlaceIds {
    private static final String[] DEFAULT_IDS = {"2589581", "1149361", "357994", "294640", "289688", "290557", "102358", "1733045"};
    private static HashSet idSet = new HashSet((Collection) CollectionsKt.listOf(Arrays.copyOf(DEFAULT_IDS, DEFAULT_IDS.length)));
    private static final String[] idArray = {"2635167", "1269750", "1861060", "2077456", "953987", "1605651", "1819730", "2963597"};

    public static final HashSet getIdSet() {
        return idSet;
    }

    public static final String[] getIdArray() {
        return idArray;
    }

}
