/*
 * Mutable holder of six boolean filter flags, all false until set. Four flags have getters and
 * setters. The permission and recents flags can only be set, and they are read only by toString.
 */
package yo.core.location;

import kotlin.text.StringsKt;

public final class LocationFilterState {

    private boolean all;
    private boolean selection;
    private boolean lastGeoLocation;
    private boolean home;
    private boolean permission;
    private boolean recents;

    public final boolean isAll() {
        return this.all;
    }

    public final void setAll(boolean value) {
        this.all = value;
    }

    public final boolean isSelection() {
        return this.selection;
    }

    public final void setSelection(boolean value) {
        this.selection = value;
    }

    public final boolean isHome() {
        return this.home;
    }

    public final void setHome(boolean value) {
        this.home = value;
    }

    public final boolean isLastGeoLocation() {
        return this.lastGeoLocation;
    }

    public final void setLastGeoLocation(boolean value) {
        this.lastGeoLocation = value;
    }

    public final void setPermission(boolean value) {
        this.permission = value;
    }

    public final void setRecents(boolean value) {
        this.recents = value;
    }

    @Override
    public String toString() {
        // Builds one name=value line per flag. trimIndent drops the blank first and last lines and
        // the shared leading spaces, leaving six lines such as "all=false" through
        // "recents=false".
        return StringsKt.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home + "\n            permission=" + this.permission + "\n            recents=" + this.recents + "\n            ");
    }
}
