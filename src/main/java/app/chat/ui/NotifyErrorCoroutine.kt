/*
 * Publishes an error result carrying the given code and message as Failure.ErrorInfo through
 * ChatRepository under the fragment's conversation ID. ResendCallback.onError checks that convID
 * is non-null before launching this, because the !! below throws otherwise.
 */
package app.chat.ui

import kotlinx.coroutines.CoroutineScope
import repository.ChatRepository
import results.Failure
import results.ResultWrapper

internal class NotifyErrorCoroutine(
    private val chatFragment: ChatFragment,
    private val code: Int,
    private val errorMessage: String
) {
    suspend fun startCoroutine(scope: CoroutineScope) {
        val convID = chatFragment.getChatData()?.convID!!
        ChatRepository.sendStatus(
            convID,
            ResultWrapper.error(
                errorInfo = Failure.ErrorInfo(code, errorMessage)
            )
        )
    }
}
