/*
 * Immutable loading, success or error result, built only through the factories; its state is read
 * through the is/has getters.
 */
package yo.viewmodel

class ViewResult private constructor(
    val state: Int,
    val data: Any?,
    val error: String?) {

    val isSuccess get() = state == VIEW_STATE_SUCCESS
    /**
     * Success with null data, as from ofEmpty or ofData(null), is a success but has no data.
     */
    val hasData get() = state == VIEW_STATE_SUCCESS && data != null
    val isError get() = state == VIEW_STATE_ERROR
    val isLoading get() = state == VIEW_STATE_PROGRESS

    override fun toString(): String {
        return super.toString() + ": state=" + state +
            ", error=" + error + ", data=" + data

    }

    companion object Factory {
        private const val VIEW_STATE_SUCCESS = 0
        private const val VIEW_STATE_PROGRESS = 1
        private const val VIEW_STATE_ERROR = 2

        /**
         * The literals 0, 1 and 2 in these factories equal the private state constants.
         */
        fun ofData(data: Any?): ViewResult {
            return ViewResult(0, data, null)
        }

        fun ofEmpty(): ViewResult {
            return ViewResult(0, null, null)
        }

        fun ofError(error: String?): ViewResult {
            return ViewResult(2, null, error)
        }

        fun ofLoading(): ViewResult {
            return ViewResult(1, null, null)
        }
    }

}
