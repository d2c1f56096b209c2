/*
 * An immutable record pairing a file path with the RsError reported for it; both fields are set
 * once, in the constructor.
 */
package rs.core.file;

import rs.core.RsError;

public final class FileFailure {
   private final String path;
   private final RsError error;

   public FileFailure(String path, RsError error) {
      this.path = path;
      this.error = error;
   }

   public final RsError getError() {
      return this.error;
   }

   public final String getPath() {
      return this.path;
   }
}
