package callbacks

/** The outcome of a request. */
interface ResultCallback {
    fun onSuccess()
    fun onFailure(errorMessage: String?, errorCode: Int, data: String?)
    fun onComplete()
}
