/*
 * Loads the UI atlas from resource locators at quality 2 with caching on, and builds a UiAtlas so
 * that uiAtlasTexture can return it.
 */
package rs.lib.mp.pixi

import rs.core.pCompact
import rs.core.system.SystemInfo
import rs.core.task.TaskEvent
import rs.lib.mp.fb.FbAtlas
import rs.lib.mp.system.DensityBucket

open class UiAtlasLoadTask : TextureAtlasLoadTask {
  @JvmField
  var dpi = defaultDpi

  constructor(renderer: StageRenderer, pngResourceLocator: SystemInfo, binResourceLocator: SystemInfo) : super( renderer, pngResourceLocator, binResourceLocator, 2) {
    this.textureScale = 1f
    // On bucket 5, defaultDpi picks 4, so the texture is scaled by scaleFor(5) / scaleFor(4) to
    // match.
    if (DensityBucket.getBucket() == 5) {
      this.textureScale = DpiFolders.scaleFor(5) / DpiFolders.scaleFor(4)
    }
    setCached(true)
  }

  override fun createTexture(t: MpTexture, atlas: FbAtlas, frameCount: Int): TextFormat {
    pCompact("uiAtlasTexture=${t.width}, ${t.height}, ")
    return UiAtlas(t, atlas, frameCount)
  }

  val uiAtlasTexture: UiAtlas
    get() {
      return requireAtlasTexture() as UiAtlas
    }

  override fun doFinish(e: TaskEvent) {
    super.doFinish(e)
    isSuccess
  }

  override fun doInit() {
    val scale = DpiFolders.scaleFor(this.dpi).toFloat()
    // filterMode is 1024, or 2048 when dpi is above 2, and must be set before super.doInit passes
    // it to the bitmap task.
    this.filterMode = 1024
    if (this.dpi > 2) {
      this.filterMode = 2048
    }
    pCompact("dpi=" + DpiFolders.dpiLabel(this.dpi) + ", minHeight=" + this.filterMode + ", ")
    super.doInit()
  }

  companion object {
    val defaultDpi: Int
      get() {
        val bucket = DensityBucket.getBucket()
        return if (bucket == 5) 4 else bucket
      }
  }
}
