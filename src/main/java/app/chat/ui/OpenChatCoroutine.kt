/*
 * Returns the chat stored under the fragment's chat ID with the same LiveChatUtil.getChat lookup
 * as LoadChatFallbackCoroutine, called with a CoroutineScope receiver.
 */
package app.chat.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope

internal class OpenChatCoroutine(
    private val chatFragment: ChatFragment
) {
    suspend fun CoroutineScope.startCoroutine(): SalesIQChat? {
        return LiveChatUtil.getChat(chatFragment.getChatId())
    }
}
