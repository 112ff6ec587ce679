/*
 * Looks up the visitor chat on the IO dispatcher and publishes it through ChatRepository as a
 * success result, keyed by the conversation ID. If no chat is found, nothing is sent.
 */
package app.chat.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import repository.ChatRepository
import results.ResultWrapper

internal class LoadChatCoroutine(
    private val chatFragment: ChatFragment
) {
    suspend fun startCoroutine(scope: CoroutineScope) {
        val chat = withContext(Dispatchers.IO) {
            FindVisitorChatCoroutine(chatFragment).startCoroutine(this)
        } ?: return

        // The conversation ID must be present by now, because !! throws if the chat data or its
        // convID is null.
        val convID = chatFragment.getChatData()?.convID!!
        ChatRepository.sendStatus(convID, ResultWrapper.success(chat))
    }
}
