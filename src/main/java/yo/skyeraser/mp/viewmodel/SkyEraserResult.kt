package yo.skyeraser.mp.viewmodel

/**
 * What the sky eraser gave back: the landscape it finished with and whether it was saved.
 */
data class SkyEraserResult(val landscapeId: String?, val saved: Boolean)
