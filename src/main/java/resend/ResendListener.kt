package resend

/** The outcome of resending a failed message. */
interface ResendListener {
    fun onSuccess()
    fun onError(message: String, errorCode: Int, errorDescription: String)
    fun onComplete()
}
