/*
 * Mutable three-component float vector: add, scale and normalize change it in place, while copy
 * and subtract return new instances, so copy a shared vector before changing it.
 */
package yo.lib.mp.gl.landscape.parts.birds

import kotlin.math.sqrt

class Vector3 {
	var x = 0f
	var y = 0f
	var z = 0f

	constructor(x: Float = 0f, y: Float = 0f, z: Float = 0f) {
		this.x = x
		this.y = y
		this.z = z
	}

	fun add(vec: Vector3) {
		x += vec.x
		y += vec.y
		z += vec.z
	}

	fun copy(): Vector3 {
		return Vector3(x, y, z)
	}

	/**
	 * Calculates the dot product of this and vec.
	 */
	fun dot(vec: Vector3): Float {
		return x * vec.x + y * vec.y + z * vec.z
	}


	fun length(): Float {
		return sqrt(x * x + y * y + z * z)
	}

	fun lengthSquared(): Float {
		return x * x + y * y + z * z
	}

	fun normalize() {
		// A zero vector gets NaN components here, because 0/0 is NaN for floats.
		val len = length()
		x /= len
		y /= len
		z /= len
	}

	fun scale(f: Float) {
		x *= f
		y *= f
		z *= f
	}

	fun subtract(vec: Vector3): Vector3 {
		return Vector3(x - vec.x, y - vec.y, z - vec.z)
	}

	override fun toString(): String {
		return "x=$x, y=$y, z=$z"
	}
}
