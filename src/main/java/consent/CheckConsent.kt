package consent

import com.zoho.livechat.android.utils.LiveChatUtil
import server.ChatServer

/** Records the visitor's answer to a consent request (e.g. translation) on the server. */
class CheckConsent(private val visitorId: String?, private val accountId: String?, private val allowed: Boolean) {
    fun execute() {
        try {
            ChatServer.recordConsent(visitorId, accountId, allowed)
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        }
    }
}
