/*
 * Redraws the chat from the view model's current message list when that list is non-null, then
 * updates the fragment's state in either case.
 */
package app.chat.ui

import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData

internal class SyncMessagesAction(private val fragment: ChatFragment) {

    suspend fun runSuspend(data: MessageSyncData) {
        fragment.getChatViewModel().getMessagesStateFlow().value?.let {
            fragment.showMessages(it)
        }
        fragment.invokeUpdateState()
    }
}
