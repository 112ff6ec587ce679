package results

/** The outcome of a call: its data on success, its [Failure.ErrorInfo] on error. */
class ResultWrapper<out T> private constructor(
    val isSuccess: Boolean,
    val data: T?,
    val errorInfo: Failure.ErrorInfo?,
) {
    override fun toString(): String = if (isSuccess) "Success($data)" else "Error($errorInfo)"

    companion object {
        @JvmStatic
        fun <T> success(data: T): ResultWrapper<T> = ResultWrapper(true, data, null)

        @JvmStatic
        fun error(errorInfo: Failure.ErrorInfo): ResultWrapper<Nothing> = ResultWrapper(false, null, errorInfo)
    }
}
