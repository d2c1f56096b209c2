/*
 * Immutable pair of flags, hasAuthorLandscapes and hasRecentLandscapes, with value equality,
 * hashing and a readable string form.
 */
package yo.landcape.ui.mp.organizer.controller.importing;

public final class ImportFromDirResult {
   private final boolean hasAuthorLandscapes;
   private final boolean hasRecentLandscapes;

   public ImportFromDirResult(boolean hasAuthorLandscapes, boolean hasRecentLandscapes) {
      this.hasAuthorLandscapes = hasAuthorLandscapes;
      this.hasRecentLandscapes = hasRecentLandscapes;
   }

   public final boolean getHasAuthorLandscapes() {
      return this.hasAuthorLandscapes;
   }

   public final boolean getHasRecentLandscapes() {
      return this.hasRecentLandscapes;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ImportFromDirResult)) {
         return false;
      } else {
         ImportFromDirResult result = (ImportFromDirResult)other;
         boolean sameAuthor;
         // Two results are equal only when both flags match. The author flag is compared first,
         // and a mismatch returns false without checking the recent flag.
         if (this.hasAuthorLandscapes != result.hasAuthorLandscapes) {
            sameAuthor = false;
         } else {
            sameAuthor = true;
         }

         return !sameAuthor ? false : this.hasRecentLandscapes == result.hasRecentLandscapes;
      }
   }

   @Override
   public int hashCode() {
      // Boolean.hashCode returns 1231 for true and 1237 for false. For example, (true, false)
      // gives 1231 * 31 + 1237 = 39398, and equal results always share a hash.
      return Boolean.hashCode(this.hasAuthorLandscapes) * 31 + Boolean.hashCode(this.hasRecentLandscapes);
   }

   @Override
   public String toString() {
      // Produces, for example, ImportFromDirResult(hasAuthorLandscapes=true,
      // hasRecentLandscapes=false).
      StringBuilder builder = new StringBuilder();
      builder.append("ImportFromDirResult(hasAuthorLandscapes=");
      builder.append(this.hasAuthorLandscapes);
      builder.append(", hasRecentLandscapes=");
      builder.append(this.hasRecentLandscapes);
      builder.append(")");
      return builder.toString();
   }
}
