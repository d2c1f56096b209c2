/*
 * Four view statuses that can be converted back from their ordinal.
 */
package yo.viewmodel

enum class ViewStatus {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR;

    companion object Factory {

        /**
         * Scans all values; an ordinal outside 0..3, such as 4, throws IllegalArgumentException.
         */
        fun fromOrdinal(i: Int): ViewStatus {
            for (value in values()) {
                if (value.ordinal == i) {
                    return value
                }
            }
            throw IllegalArgumentException("Unknown value $i")
        }
    }
}
