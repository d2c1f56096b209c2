/*
 * Holds four fixed store identifier strings, assigned once in a static initializer and exposed
 * only through static getters.
 */
package rs.lib.mp.billing;

public abstract class StoreNames {
    private static final String HUAWEI;
    private static final String RUSTORE_NEW;
    private static final String RUSTORE;
    private static final String PLAY;

    static {
        // Assigned once when the class is initialized, so every getter sees a non-null value.
        RUSTORE = "rustore";
        RUSTORE_NEW = "rustore_new";
        PLAY = "play";
        HUAWEI = "huawei";
    }

    public static final String getHuawei() {
        return HUAWEI;
    }

    public static final String getPlay() {
        return PLAY;
    }

    public static final String getRuStore() {
        return RUSTORE;
    }

    public static final String getRuStoreNew() {
        return RUSTORE_NEW;
    }
}
