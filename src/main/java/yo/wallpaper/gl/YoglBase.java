package yo.wallpaper.gl;

/**
 * Declares no members and is abstract, so it is not instantiated directly.
 */
public abstract class YoglBase {
}
