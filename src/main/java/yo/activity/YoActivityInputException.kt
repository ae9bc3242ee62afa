package yo.activity

/** The launch intent carries input (date, time, location) that cannot be read. */
class YoActivityInputException(message: String, cause: Throwable? = null) : Exception(message, cause)
