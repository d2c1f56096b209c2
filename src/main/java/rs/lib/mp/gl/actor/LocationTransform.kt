package rs.lib.mp.gl.actor

/** The placement of an actor in another location's coordinates; actors take it and ignore it. */
class LocationTransform
