package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

/** A container of actors that keep their place in it by z as they move (see Actor.isZOrderUpdate). */
open class ActorContainer : DisplayObjectContainer()
