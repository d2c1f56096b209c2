package yo.lib.gl

/**
 * The GL surface of a screen's landscape view, as yo.app.gl.AppGlSurface names its base: the same class
 * as [AppGlSurface].
 */
typealias GlScreenGlSurface = AppGlSurface
