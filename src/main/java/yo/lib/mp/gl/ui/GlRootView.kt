/*
 * GlRootView is a UiAtlasLoadTask built from a stage renderer and two SystemInfo locators, and
 * adds nothing of its own.
 */
package yo.lib.mp.gl.ui

import rs.core.system.SystemInfo
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.UiAtlasLoadTask

class GlRootView(renderer: StageRenderer, pngResourceLocator: SystemInfo, binResourceLocator: SystemInfo) :
  UiAtlasLoadTask(renderer, pngResourceLocator, binResourceLocator) {
}
