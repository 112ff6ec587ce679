/*
 * Resolves the fragment chat's conversation ID to a locally stored chat and converts it with
 * LiveChatUtil.getVisitorChatObject. When getChatWithAnyId returns null, the result is null and no
 * conversion takes place.
 */
package app.chat.ui

import com.zoho.livechat.android.z_2
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope

internal class FindVisitorChatCoroutine(
    private val chatFragment: ChatFragment
) {
    suspend fun startCoroutine(scope: CoroutineScope): z_2? {
        val chat = chatFragment.getChatData()
        return LiveChatUtil.getChatWithAnyId(chat?.convID)?.let { localChat ->
            return LiveChatUtil.getVisitorChatObject(localChat)
        }
    }
}
