/*
 * Remote bitmap description exposing its width, URL, path and hash, all as strings.
 */
package rs.lib.mp.fb;

public interface FbBitmap {
    String width();

    String getUrl();

    String getPath();

    String getHash();
}
