/*
 * Binds the chat presenter to the container view held by the fragment's chat view holder, called
 * with a CoroutineScope as receiver.
 */
package app.chat.ui

import kotlinx.coroutines.CoroutineScope

internal class BindChatViewCoroutine(
    private val chatFragment: ChatFragment
) {
    suspend fun CoroutineScope.startCoroutine() {
        chatFragment.getChatPresenter().bindView(
            chatFragment.getChatViewHolder().containerView
        )
    }
}
