package errors

/** Error codes of a refused chat request. */
enum class TransferErrorCode(val code: Int) {
    NO_ONLINE_USER_IN_DEPARTMENT(1001),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1002),
}
