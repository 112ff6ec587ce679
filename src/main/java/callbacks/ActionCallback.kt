package callbacks

/** The outcome of a chat request. */
interface ActionCallback {
    fun onSuccess()
    fun onFailure(errorMessage: String?, errorCode: Int, data: String?)
    fun onComplete()
}
