package app.feedback

/**
 * value is untyped. Only Failure is given a message, which stays private.
 */
sealed class Result(val value: Any? = null, private val message: String? = null) {
    class Success<T : Any>(value: T?) : Result(value)
    class Failure<T : Any>(value: T?, message: String) : Result(value, message)
    class Empty<T : Any>(value: T? = null) : Result(value)
}
