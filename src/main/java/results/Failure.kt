package results

/** What a failed call reports. */
object Failure {
    /** An error code and its message. */
    data class ErrorInfo(val code: Int, val message: String)
}
