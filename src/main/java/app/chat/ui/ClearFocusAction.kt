/*
 * Clears the message input's focus, then asks the fragment to refresh its scroll state.
 */
package app.chat.ui

import kotlinx.coroutines.CoroutineScope

internal class ClearFocusAction(private val fragment: ChatFragment) {

    suspend fun runSuspend(scope: CoroutineScope) {
        fragment.getChatViewHolder().getMessageEditText().clearFocus()
        fragment.onScrollRefresh()
    }
}
