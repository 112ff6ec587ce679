/*
 * Fetches the fragment's chat by its chat ID through LiveChatUtil.getChat. Because it is a
 * CoroutineScope extension, it must be called with a scope as receiver.
 */
package app.chat.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope

internal class LoadChatFallbackCoroutine(
    private val chatFragment: ChatFragment
) {
    suspend fun CoroutineScope.startCoroutine(): SalesIQChat? {
        return LiveChatUtil.getChat(chatFragment.getChatId())
    }
}
