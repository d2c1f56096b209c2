package yo.lib.mp.gl.landscape.context

/**
 * The tint the landscape context keeps for its ground; no member of it is read yet.
 */
class GroundTint
