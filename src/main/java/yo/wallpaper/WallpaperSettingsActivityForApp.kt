package yo.wallpaper

/**
 * The wallpaper settings opened from the app's own settings (with the "inApp" extra), a separate
 * component from the one the system's wallpaper picker opens.
 */
class WallpaperSettingsActivityForApp : WallpaperSettingsActivity()
