/*
 * Finds the fragment's chat with LiveChatUtil.getChatFromConvID, using the fragment's chat title
 * as the key, and falls back to LiveChatUtil.getChat with the chat ID when that yields null.
 */
package app.chat.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope

internal class FindChatFromConvIdCoroutine(
    private val chatFragment: ChatFragment
) {
    suspend fun startCoroutine(scope: CoroutineScope): SalesIQChat? {
        return LiveChatUtil.getChatFromConvID(chatFragment.getChatTitle()) ?: LiveChatUtil.getChat(
            chatFragment.getChatId()
        )
    }
}
