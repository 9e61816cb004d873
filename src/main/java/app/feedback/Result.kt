package app.feedback

/**
 * Only Failure is given a message, which stays private.
 */
sealed class Result<out T : Any>(val value: T? = null, private val message: String? = null) {
    class Success<T : Any>(value: T? = null) : Result<T>(value)
    class Failure<T : Any>(value: T?, message: String) : Result<T>(value, message)
    class Empty<T : Any>(value: T? = null) : Result<T>(value)
}
