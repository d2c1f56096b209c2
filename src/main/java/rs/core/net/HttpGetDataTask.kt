package rs.core.net

import okhttp3.Response

class HttpGetDataTask(url: String) : BaseDataTask(url) {

    override fun doInit() {
        // Создаем задачу, которая получает все данные.
        val task = BodyCopyTask(this, url)
        // The child copies these settings so that its requests, retries and cancelling behave as
        // the outer task would.
        task.headers = headers
        task.manual = manual
        task.priority = priority
        task.userCanRetryAfterError = userCanRetryAfterError
        task.userCanCancel = userCanCancel

        // Встраиваем ее в нашу задачу.
        add(task)
    }

    /**
     * Задание, которое скачивает все данные.
     */
    class BodyCopyTask(private val host: BaseDataTask, url: String) : HttpGetTask(url) {

        override fun handleResponse(response: Response) {
            // Устанавливаем результат выполнения на наше задание по
            // скачиванию данных, копируя ответ.
            host.contentType = this.contentType
            host.responseHeaders = this.responseHeaders
            // string() reads the whole body into memory here, before the response is closed.
            host.responseText = response.body?.string()
        }
    }
}
