package com.zoho.livechat.android.provider

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import results.Failure
import results.ResultWrapper
import server.ChatServer
import server.ChatServerException

/** The visitor's chats, kept in memory, and their refresh from the chat server. */
object ConversationProvider {

    private val chats = LinkedHashMap<String, SalesIQChat>()

    @JvmStatic
    fun getChats(): List<SalesIQChat> = synchronized(chats) { ArrayList(chats.values) }

    /** Stores the chat (replacing the one with its chid). */
    @JvmStatic
    fun put(chat: SalesIQChat) {
        val chid = chat.chid ?: return
        synchronized(chats) { chats[chid] = chat }
    }

    @JvmStatic
    fun remove(chid: String?): SalesIQChat? = chid?.let { synchronized(chats) { chats.remove(it) } }

    @JvmStatic
    fun getChat(chid: String?): SalesIQChat? = chid?.let { synchronized(chats) { chats[it] } }

    @JvmStatic
    fun getChatFromConvID(convID: String?): SalesIQChat? =
        convID?.let { synchronized(chats) { chats.values.firstOrNull { chat -> chat.convID == convID } } }

    /** The chat whose chid, or else whose convID, is [id]. */
    @JvmStatic
    fun getChatWithAnyId(id: String?): SalesIQChat? = getChat(id) ?: getChatFromConvID(id)

    /**
     * Refreshes the chat from the server (status, ids, attender, department, queue, feedback …) into
     * a new record, stored and returned; [chat] itself is left as it was. A chat the server no longer holds is removed (null) once it had been on the server
     * (has a convID); a chat not requested yet keeps its local data.
     */
    @JvmStatic
    fun syncConversation(chat: SalesIQChat?): SalesIQChat? {
        if (chat == null) return null
        val conversation = ChatServer.conversation(chat.chid)
        if (conversation == null && chat.convID != null) {
            remove(chat.chid)
            return null
        }
        val fresh = SalesIQChat(chat)
        conversation?.let { apply(fresh, it) }
        put(fresh)
        return fresh
    }

    /** Tells the server, off the calling thread, that the chat's end timer ran out. */
    @JvmStatic
    fun endChatTimerAsync(chid: String?) {
        if (chid == null) return
        Thread({
            try {
                ChatServer.endChatTimer(chid)
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            }
        }, "end-chat-timer").start()
    }

    /**
     * Requests an operator for the chat (in [departmentName]). On
     * success a new record of the chat, updated from the server, is stored and returned; a refusal carries the
     * server's code and description.
     */
    @JvmStatic
    fun requestChat(chat: SalesIQChat, departmentName: String?): ResultWrapper<SalesIQChat> {
        val chid = chat.chid ?: return ResultWrapper.error(Failure.ErrorInfo(ChatServer.ERROR_UNKNOWN_CHAT, "The chat has no id"))
        return try {
            val fresh = SalesIQChat(chat)
            apply(fresh, ChatServer.requestChat(chid, chat.visitorid, departmentName))
            put(fresh)
            ResultWrapper.success(fresh)
        } catch (e: ChatServerException) {
            ResultWrapper.error(Failure.ErrorInfo(e.code, e.description))
        }
    }

    private fun apply(chat: SalesIQChat, conversation: ChatServer.Conversation) {
        chat.status = conversation.status
        chat.convID = conversation.convID
        chat.rchatid = conversation.rchatid
        chat.attenderName = conversation.attenderName
        chat.departmentName = conversation.departmentName
        chat.queuePosition = conversation.queuePosition
        chat.isFeedbackExpired = conversation.feedbackExpired
        chat.waitingTimerStartTime = conversation.waitingTimerStartTime
    }
}
