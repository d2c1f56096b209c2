/*
 * Maps a command class to creator lambdas kept in registration order. create tries each in turn
 * and returns the first command built without throwing. It throws NoSuchElementException when the
 * class is unregistered or every creator fails.
 */
package yo.lib.mp.gl.landscape.arena.command

import kotlin.reflect.KClass

class CommandFactory {
	private val commandCreators =
		LinkedHashMap<KClass<*>, MutableList<(Array<out Any?>) -> Command>>()

	fun register(id: KClass<*>, creatorFunc: (Array<out Any?>) -> Command) {
		val creators = commandCreators.getOrPut(id) { ArrayList() }
		creators.add(creatorFunc)
	}

	fun create(id: KClass<*>, vararg args: Any?): Command {
		val creators = commandCreators.get(id)
		if (creators == null) {
			throw NoSuchElementException("Unregistered type: ${id}")
		}
		for (creatorFunc in creators) {
			try {
				val command = creatorFunc(args)
				// Replaces the default this::class, so a command built by a shared creator reports
				// the requested id.
				command.type = id
				return command
			} catch (e: Exception) {
				// try the next creator
			} catch (e: Error) {
				// try the next creator
			}
		}

		throw NoSuchElementException("Unregistered constructor for ${id}")
	}
}
