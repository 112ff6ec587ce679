/*
 * Receives the outcome of a resend request and reflects it in the chat fragment. Success and error
 * results are published from coroutines in the fragment's lifecycleScope, so they are cancelled
 * once its lifecycle is destroyed, while onComplete only clears chatOpeningApiInProgress.
 */
package app.chat.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import resend.ResendListener

internal class ResendCallback(
    private val chatFragment: ChatFragment
) : ResendListener {
    override fun onError(message: String, errorCode: Int, errorDescription: String) {
        val chat = chatFragment.getChatData()
        // An error is published only when a conversation ID exists, and it carries
        // errorDescription rather than message.
        if (chat?.convID != null) {
            chatFragment.lifecycleScope.launch {
                NotifyErrorCoroutine(chatFragment, errorCode, errorDescription).startCoroutine(this)
            }
        }
        // applyStatus runs with the message text and error code whether or not an error was
        // published.
        chatFragment.applyStatus(message, errorCode)
    }

    override fun onComplete() {
        chatFragment.getChatViewModel().chatOpeningApiInProgress = false
    }

    override fun onSuccess() {
        chatFragment.lifecycleScope.launch {
            LoadChatCoroutine(chatFragment).startCoroutine(this)
        }
    }
}
