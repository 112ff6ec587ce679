package waiting

import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails

/** The bot details of triggered chats being waited for, by key (the chat title), in memory. */
object WaitingChatStore {

    private val details = HashMap<String?, WaitingChatDetails>()

    @JvmStatic
    fun get(key: String?): WaitingChatDetails? = synchronized(details) { details[key] }

    @JvmStatic
    fun put(key: String?, value: WaitingChatDetails) {
        synchronized(details) { details[key] = value }
    }

    @JvmStatic
    fun remove(key: String?): WaitingChatDetails? = synchronized(details) { details.remove(key) }
}
