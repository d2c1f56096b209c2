/*
 * Loops over a List with reusable callback objects. Before each call to matches or run, the loop
 * writes the current element into a public field, and forEachItem also writes the index. The same
 * callback instance must therefore not be shared by loops running at once. The size is read once
 * before the loop, so the list must not shrink while it runs.
 */
package rs.lib.collections;

import java.util.List;

public abstract class CollectionUtil {

    public static abstract class IndexedRunnable implements Runnable {
        public Object _item;
        public int index = -1;

        public Object getItem() {
            return this._item;
        }
    }

    public static abstract class Matcher {
        public Object _value;

        protected abstract boolean matches();
    }

    public static Object findFirst(List list, Matcher matcher) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            matcher._value = list.get(i);
            if (matcher.matches()) {
                return matcher._value;
            }
        }
        // Null also comes back when the matching element is itself null, so here that case looks
        // the same as no match.
        return null;
    }

    public static final int indexOfFirst(List list, Matcher matcher) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            matcher._value = list.get(i);
            if (matcher.matches()) {
                return i;
            }
        }
        return -1;
    }

    public static final void forEachItem(List list, IndexedRunnable runnable) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            runnable._item = list.get(i);
            runnable.index = i;
            runnable.run();
        }
    }
}
