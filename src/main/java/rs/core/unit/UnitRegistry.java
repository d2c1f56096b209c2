/*
 * Exposes one process-wide HashMap, empty at start; getRegistry returns the map itself rather than
 * a copy.
 */
package rs.core.unit;

import java.util.HashMap;
import java.util.Map;

public abstract class UnitRegistry {
    private static final Map registry = new HashMap();

    public static final Map getRegistry() {
        return registry;
    }

}
