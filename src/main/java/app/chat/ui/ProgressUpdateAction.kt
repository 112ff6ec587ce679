/*
 * Pushes message progress values into the chat list by finding each message's adapter position and
 * sending a partial change with a Progress payload.
 */
package app.chat.ui

import adapters.ChatAdapter
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress

internal class ProgressUpdateAction(private val fragment: ChatFragment) {

    fun applyProgress(progressList: List<MessageProgress>) {
        progressList.forEach { progressData ->
            val position = fragment.getChatAdapter()?.indexOfMessage(progressData.messageId) ?: -1
            // A message missing from the adapter, or a missing adapter, gives -1 and is skipped.
            if (position != -1) {
                fragment.getChatAdapter()?.notifyItemChanged(position, listOf(ChatAdapter.PAYLOAD_TYPE.Progress, progressData.messageId, progressData.progress))
            }
        }
    }
}
