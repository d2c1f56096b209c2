package yo.lib.mp.gl.ui.weather

/**
 * How the GL screens show weather values that came with an error code.
 */
class WeatherUi {
    /**
     * True for the code of a value that the weather source does not give at all; such a value is
     * not shown.
     */
    fun isMissing(errorCode: String): Boolean = errorCode == "notProvided"

    /**
     * The label of a value that came with an error, followed by a question mark.
     */
    fun formatWithSource(label: String, errorCode: String): String = "$label ?"

    /**
     * Holds nothing that needs freeing.
     */
    fun dispose() {
    }
}
