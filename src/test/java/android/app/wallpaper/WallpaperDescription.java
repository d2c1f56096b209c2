// Test-only gap filler, not app code: Robolectric 4.18.1's WallpaperManager shadow names this
// Android 16 class in its method signatures, so on SDK 35 WallpaperManager cannot load
// (NoClassDefFoundError; robolectric issue 11520). An empty class lets the shadow load.
package android.app.wallpaper;

public final class WallpaperDescription {
}
