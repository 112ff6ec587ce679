package app.chat.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal class MessageLoadAction(private val fragment: ChatFragment) {

    suspend fun collectMessages(messages: List<Message>?) {
        // A null list does nothing; an empty one has no last message to set.
        messages?.let {
            it.firstOrNull()?.let { m -> fragment.setLastMessage(m) }
            fragment.showMessages(it)
            fragment.invokeUpdateState()
            // Runs only after the list and state are updated.
            fragment.pendingMessage?.let { m ->
                fragment.onMessageAction(m, false)
            }
        }
    }
}
