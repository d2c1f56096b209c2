package yo.activity

/**
 * An intent the app was started with that can't be opened.
 */
class YoActivityInputException(message: String) : Exception(message)
