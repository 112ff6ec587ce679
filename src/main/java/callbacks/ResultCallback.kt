package callbacks

/** The outcome of a request. */
interface ResultCallback {
    fun onSuccess()
    fun onFailure(code: String?, cls: Int, msg: String?)
    fun onComplete()
}
