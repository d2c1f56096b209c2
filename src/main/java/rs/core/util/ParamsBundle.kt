/*
 * Holds one private HashMap; every typed put goes through put, so any key may hold a value of any
 * type. The getters cast whatever is stored, so reading a key with the wrong getter throws
 * ClassCastException rather than giving the default.
 */
package rs.core.util

/**
 * Named values handed between screens, convertible to and from an Android Bundle's map.
 */
class ParamsBundle(map: Map<String, Any?> = emptyMap()) {
    /**
     * Copying the constructor's map means later changes to the caller's map never reach this
     * bundle.
     */
    private val map = HashMap<String, Any?>(map)

    /**
     * Returns the live map, not a copy, so later puts show through; toMap gives a detached copy.
     */
    fun getMap(): Map<String, Any?> = map

    fun getBundle(): Map<String, Any?> = map

    fun toMap(): HashMap<String, Any?> = HashMap(map)

    fun has(key: String): Boolean = map.containsKey(key)

    fun put(key: String, value: Any?) {
        map[key] = value
    }

    fun putAll(other: ParamsBundle) {
        // A key present in both bundles takes the other bundle's value.
        map.putAll(other.map)
    }

    fun putString(key: String, value: String?) = put(key, value)
    fun setString(key: String, value: String?) = put(key, value)
    fun putBoolean(key: String, value: Boolean) = put(key, value)
    fun setBoolean(key: String, value: Boolean) = put(key, value)
    fun putFloat(key: String, value: Float) = put(key, value)
    fun putDouble(key: String, value: Double) = put(key, value)
    fun setDouble(key: String, value: Double) = put(key, value)

    fun getString(key: String): String? = map[key] as String?
    fun getString(key: String, default: String): String = getString(key) ?: default
    fun getStringOrNull(key: String): String? = getString(key)

    /**
     * Throws IllegalStateException when the key is missing.
     */
    fun requireString(key: String): String = checkNotNull(getString(key)) { "Missing key $key" }

    /**
     * A stored null counts as absent and gives the default.
     */
    fun getBoolean(key: String, default: Boolean = false): Boolean = map[key] as Boolean? ?: default
    /**
     * Any Number is accepted, e.g. a stored 1.5f gives 1.5; the NaN default lets callers test for
     * absence with isNaN.
     */
    fun getDouble(key: String, default: Double = Double.NaN): Double = (map[key] as Number?)?.toDouble() ?: default

    override fun toString(): String = map.toString()
}
