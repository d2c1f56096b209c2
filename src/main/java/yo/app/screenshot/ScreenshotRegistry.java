/*
 * Singleton whose entries map is a static, read-only and always empty Kotlin map, reached through
 * INSTANCE.getEntries().
 */
package yo.app.screenshot;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class ScreenshotRegistry {

    public static final ScreenshotRegistry INSTANCE = new ScreenshotRegistry();

    private static final Map entries = MapsKt.emptyMap();

    private ScreenshotRegistry() {
    }

    public final Map getEntries() {
        return entries;
    }
}
