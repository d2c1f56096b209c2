/*
 * A mutable pair of int bounds with value equality: equals matches both fields, and hashCode is
 * start * 31 + end, so (1, 2) hashes to 33.
 */
package rs.core;

public final class Range {
   private int start;
   private int end;

   public Range(int start, int end) {
      this.set(start, end);
   }

   public final int getEnd() {
      return this.end;
   }

   public final int getStart() {
      return this.start;
   }

   /**
    * Changes the hash as well, so a Range used as a hash key must not be set while it is stored.
    */
   public final void set(int start, int end) {
      this.start = start;
      this.end = end;
   }

   @Override
   public boolean equals(Object other) {
      if (other != null && other instanceof Range) {
         int start = this.start;
         Range range = (Range)other;
         if (start == range.start && this.end == range.end) {
            return true;
         }
      }
      return false;
   }

   @Override
   public int hashCode() {
      return this.start * 31 + this.end;
   }

   @Override
   public String toString() {
      return "start=" + this.start + ", end=" + this.end;
   }
}
