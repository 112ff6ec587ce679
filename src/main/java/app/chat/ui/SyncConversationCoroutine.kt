package app.chat.ui

import com.zoho.livechat.android.provider.ConversationProvider
import kotlinx.coroutines.CoroutineScope

internal class SyncConversationCoroutine(
    private val chatFragment: ChatFragment
) {
    /**
     * Hands the current chat data, which may be null, to ConversationProvider.syncConversation.
     */
    suspend fun CoroutineScope.startCoroutine() {
        ConversationProvider.syncConversation(chatFragment.getChatData())
    }
}
