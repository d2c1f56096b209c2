package yo.viewmodel

/**
 * The state of a screen's loading: loading, success or error. Only the factories create
 * instances; compare with the is-properties.
 */
class ViewState private constructor(private val state: Int) {

    val isSuccess get() = state == SUCCESS
    val isError get() = state == ERROR

    companion object Factory {
        private const val LOADING = 0
        private const val SUCCESS = 1
        private const val ERROR = 2

        fun loading(): ViewState = ViewState(LOADING)

        fun success(): ViewState = ViewState(SUCCESS)

        fun error(): ViewState = ViewState(ERROR)
    }
}
