package rs.lib.mp.pixi

/** The sprite trees build their images as texture bitmaps; callers name them sprites too. */
typealias Sprite = TextureBitmap
