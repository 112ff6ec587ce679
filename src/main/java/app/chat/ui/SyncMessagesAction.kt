package app.chat.ui

import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData

internal class SyncMessagesAction(private val fragment: ChatFragment) {

    suspend fun runSuspend(data: MessageSyncData) {
        // If there is no current list, only the state update runs.
        fragment.chatViewModel.messagesStateFlow.value?.let {
            fragment.onListChanged(it)
        }
        fragment.invokeUpdateState()
    }
}
