/*
 * A predicate over DirectoryPath values; accept returns whether to keep the path.
 */
package rs.core.file;

public interface FileFilter {
   boolean accept(DirectoryPath path);
}
