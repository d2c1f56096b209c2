/*
 * The final getValue and setValue forward to abstract readValue and writeValue, which subclasses
 * implement to decide storage.
 */
package rs.core;

public abstract class Property {
   public final Object getValue() {
      return this.readValue();
   }

   public abstract Object readValue();

   public final void setValue(Object value) {
      this.writeValue(value);
   }

   public abstract void writeValue(Object value);
}
