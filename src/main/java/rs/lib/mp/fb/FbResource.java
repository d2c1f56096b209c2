/*
 * Resource description with a name, width, URL, path, hash, format and size, all as strings.
 */
package rs.lib.mp.fb;

public interface FbResource {
    String name();

    String width();

    String getUrl();

    String getPath();

    String getHash();

    String getFormat();

    String getSize();
}
