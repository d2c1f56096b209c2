/*
 * A map that records insertion order in a parallel key list, so removeFirst evicts the oldest key.
 * Putting an existing key again moves it to the end.
 */
package rs.core.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public class OrderedMap {
   private Map map = new LinkedHashMap();
   private List keys = new ArrayList();

   public final Object get(Object key) {
      return this.map.get(key);
   }

   public final List getKeys() {
      return this.keys;
   }

   public final int size() {
      return this.keys.size();
   }

   public void put(Object key, Object value) {
      // Removing first keeps each key in the list once; a plain put would leave the key at its
      // earlier position.
      if (this.map.containsKey(key)) {
         this.map.remove(key);
         this.keys.remove(key);
      }

      this.map.put(key, value);
      this.keys.add(key);
   }

   public final Object removeFirst() {
      // first throws NoSuchElementException when the map is empty.
      Object key = CollectionsKt.first(this.keys);
      Object value = this.map.get(key);
      this.map.remove(key);
      this.keys.remove(0);
      return value;
   }
}
