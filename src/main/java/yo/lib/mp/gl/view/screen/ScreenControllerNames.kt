package yo.lib.mp.gl.view.screen

/**
 * The controllers of the screen under the names the phone and tablet screens give them; the same
 * classes as HudInspectorController (inspector and temperature) and HudController (time
 * indicator).
 */
typealias InspectorController = HudInspectorController
typealias TimeIndicatorController = HudController
