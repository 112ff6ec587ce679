// Stands in for the chat service the library talks to, which cannot be had. It runs in-process and
// keeps its data in memory: conversations, their messages (stored as the JSON payloads that
// Message.Parser reads), consents, feedback, logs, ended chat timers and articles. It has no canned
// answers: everything it returns comes from what was put in. It does not broadcast; the realtime
// pushes are sent by a test or the launcher.
package server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import errors.TransferErrorCode
import java.util.UUID

/** A refusal of the chat service: an error code and its description. */
class ChatServerException(val code: Int, val description: String) : RuntimeException(description)

object ChatServer {

    /** The chat is not known to the service. */
    const val ERROR_UNKNOWN_CHAT = 1101

    /** The chat is closed and takes no more messages. */
    const val ERROR_CHAT_CLOSED = 1102

    /** The message is not known to the service. */
    const val ERROR_UNKNOWN_MESSAGE = 1103

    /** SalesIQChat status values the service sets. */
    private const val STATUS_WAITING = 2
    private const val STATUS_CLOSED = 4
    private const val STATUS_OPEN = 6

    private const val VISITOR = "visitor"
    private const val OPERATOR = "operator"

    /** A conversation as the service holds it. */
    data class Conversation(
        val chid: String,
        val convID: String?,
        val visitorId: String?,
        val rchatid: String?,
        val status: Int,
        val departmentName: String? = null,
        val attenderName: String? = null,
        val feedbackExpired: Boolean = false,
        val queuePosition: Int = 0,
        val waitingTimerStartTime: Long = 0L,
    )

    data class Consent(val visitorId: String?, val accountId: String?, val allowed: Boolean)

    data class LogUpload(val visitorId: String?, val convID: String?, val chid: String?, val lines: List<String>)

    data class Article(val id: String, val title: String?, val content: String?)

    private val conversations = LinkedHashMap<String, Conversation>()
    private val messages = HashMap<String, MutableList<JsonObject>>()
    private val consents = ArrayList<Consent>()
    private val feedback = HashMap<String, String?>()
    private val logs = ArrayList<LogUpload>()
    private val endedTimers = ArrayList<String>()
    private val offlineDepartments = HashSet<String>()
    private val articles = HashMap<String, Article>()

    /** Ids are never reused, not even after [reset], so a stale client copy cannot match a new one. */
    private var lastId = 0L
    private var lastServerTime = 0L

    /** Forgets everything that was put in. */
    @JvmStatic
    @Synchronized
    fun reset() {
        conversations.clear()
        messages.clear()
        consents.clear()
        feedback.clear()
        logs.clear()
        endedTimers.clear()
        offlineDepartments.clear()
        articles.clear()
    }

    // ── Conversations ──────────────────────────────────────────────────────

    /** Stores a conversation (replacing one with the same chid; its messages stay). */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun putConversation(
        chid: String,
        convID: String?,
        visitorId: String?,
        rchatid: String?,
        status: Int,
        departmentName: String? = null,
        attenderName: String? = null,
        feedbackExpired: Boolean = false,
        queuePosition: Int = 0,
        waitingTimerStartTime: Long = 0L,
    ): Conversation {
        val conversation = Conversation(chid, convID, visitorId, rchatid, status, departmentName, attenderName, feedbackExpired, queuePosition, waitingTimerStartTime)
        conversations[chid] = conversation
        messages.getOrPut(chid) { ArrayList() }
        return conversation
    }

    @JvmStatic
    @Synchronized
    fun conversation(chid: String?): Conversation? = chid?.let { conversations[it] }

    /** Removes the conversation and its messages; true when it was held. */
    @JvmStatic
    @Synchronized
    fun removeConversation(chid: String?): Boolean {
        if (chid == null) return false
        messages.remove(chid)
        return conversations.remove(chid) != null
    }

    /** Closes the conversation (status 4); true when it was held. */
    @JvmStatic
    @Synchronized
    fun closeConversation(chid: String?): Boolean {
        val conversation = conversation(chid) ?: return false
        conversations[conversation.chid] = conversation.copy(status = STATUS_CLOSED)
        return true
    }

    /**
     * A department chat request. Refused with [TransferErrorCode.NO_ONLINE_USER_IN_DEPARTMENT] when no
     * operator of the department is online, with [TransferErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS]
     * when the chat already waits for or talks to an operator. On success the conversation is
     * (re)created waiting (status 2) with a new convID and rchatid.
     */
    @JvmStatic
    @Synchronized
    fun requestChat(chid: String, visitorId: String?, departmentName: String?): Conversation {
        val existing = conversations[chid]
        if (existing != null && (existing.status == STATUS_WAITING || existing.status == STATUS_OPEN)) {
            throw ChatServerException(TransferErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code, "A chat request for $chid is already in progress")
        }
        val department = departmentName ?: existing?.departmentName
        if (department != null && department in offlineDepartments) {
            throw ChatServerException(TransferErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code, "No operator of $department is online")
        }
        val waitingAhead = conversations.values.count { it.chid != chid && it.status == STATUS_WAITING && it.departmentName == department }
        val conversation = Conversation(
            chid = chid,
            convID = nextId(),
            visitorId = visitorId ?: existing?.visitorId,
            rchatid = nextId(),
            status = STATUS_WAITING,
            departmentName = department,
            attenderName = null,
            feedbackExpired = false,
            queuePosition = waitingAhead + 1,
            waitingTimerStartTime = System.currentTimeMillis(),
        )
        conversations[chid] = conversation
        return conversation
    }

    /** Operators of [department] are online (the default) or not. */
    @JvmStatic
    @Synchronized
    fun setOperatorsOnline(department: String, online: Boolean) {
        if (online) offlineDepartments.remove(department) else offlineDepartments.add(department)
    }

    // ── Messages ───────────────────────────────────────────────────────────

    /**
     * An operator's message (text, card, article card …) in the chat; [meta] and [attachment] are
     * JSON in the payload format. Returns the new message's id.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun addOperatorMessage(
        chid: String,
        content: String?,
        type: String = "Text",
        meta: String? = null,
        attachment: String? = null,
        senderName: String? = null,
    ): String {
        val conversation = knownConversation(chid)
        val message = newMessage(conversation, content, type, OPERATOR, senderName ?: conversation.attenderName, null, null, parseJson(meta), parseJson(attachment), System.currentTimeMillis())
        messages.getOrPut(chid) { ArrayList() }.add(message)
        return message.get("id").asString
    }

    /**
     * Accepts a visitor's message or reply: assigns its id, uniqueID and server time, stores it and
     * returns the stored payload. Refused when the chat is unknown or closed.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun sendMessage(
        chid: String,
        visitorId: String?,
        content: String?,
        type: String = "Text",
        value: String? = null,
        replyToUId: String? = null,
        attachment: String? = null,
        clientTime: Long = System.currentTimeMillis(),
    ): String {
        val conversation = openConversation(chid)
        val message = newMessage(conversation, content, type, VISITOR, null, value, replyToUId, null, parseJson(attachment), clientTime)
        messages.getOrPut(chid) { ArrayList() }.add(message)
        return message.toString()
    }

    /** Replaces the content of a stored message; returns its payload. */
    @JvmStatic
    @Synchronized
    fun editMessage(chid: String, uniqueID: String?, content: String?): String {
        openConversation(chid)
        val message = messages[chid]?.firstOrNull { it.string("uniqueID") == uniqueID }
            ?: throw ChatServerException(ERROR_UNKNOWN_MESSAGE, "No message $uniqueID in chat $chid")
        message.addProperty("content", content)
        return message.toString()
    }

    /** Deletes a stored message of the conversation; true when it was held. */
    @JvmStatic
    @Synchronized
    fun deleteMessage(convID: String?, uniqueID: String?): Boolean {
        if (convID == null || uniqueID == null) return false
        val conversation = conversations.values.firstOrNull { it.convID == convID } ?: return false
        return messages[conversation.chid]?.removeAll { it.string("uniqueID") == uniqueID } ?: false
    }

    /**
     * Resends a visitor's message that failed: a message the service already holds under [messageId]
     * is stored again with a new server time; otherwise it is accepted as a new message with
     * [content]. Returns the stored payload. Unknown or closed chat, or nothing to send, is refused
     * with a [ChatServerException] carrying a code and a description.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun resend(
        chid: String?,
        messageId: String,
        content: String? = null,
        type: String = "Text",
        attachment: String? = null,
        replyToUId: String? = null,
    ): String {
        val conversation = openConversation(chid)
        val list = messages.getOrPut(conversation.chid) { ArrayList() }
        val held = list.firstOrNull { it.string("id") == messageId && it.string("sender") == VISITOR }
        val message = if (held != null) {
            list.remove(held)
            held.addProperty("serverTime", nextServerTime())
            held
        } else {
            if (content == null && attachment == null) {
                throw ChatServerException(ERROR_UNKNOWN_MESSAGE, "Message $messageId has nothing to send")
            }
            newMessage(conversation, content, type, VISITOR, null, null, replyToUId, null, parseJson(attachment), System.currentTimeMillis())
        }
        list.add(message)
        return message.toString()
    }

    /** The stored payloads of the chat, oldest first; empty for an unknown chat. */
    @JvmStatic
    @Synchronized
    fun transcript(chid: String?): List<String> = chid?.let { messages[it] }?.map { it.toString() } ?: emptyList()

    // ── Records ────────────────────────────────────────────────────────────

    @JvmStatic
    @Synchronized
    fun recordConsent(visitorId: String?, accountId: String?, allowed: Boolean) {
        consents.add(Consent(visitorId, accountId, allowed))
    }

    @JvmStatic
    @Synchronized
    fun consents(): List<Consent> = ArrayList(consents)

    /** Records the chat's feedback; the conversation's feedback then expires. */
    @JvmStatic
    @Synchronized
    fun recordFeedback(chid: String?, rating: String?) {
        if (chid == null) return
        feedback[chid] = rating
        conversations[chid]?.let { conversations[chid] = it.copy(feedbackExpired = true) }
    }

    @JvmStatic
    @Synchronized
    fun feedback(chid: String?): String? = chid?.let { feedback[it] }

    @JvmStatic
    @Synchronized
    fun recordLogs(visitorId: String?, convID: String?, chid: String?, lines: List<String>) {
        logs.add(LogUpload(visitorId, convID, chid, ArrayList(lines)))
    }

    @JvmStatic
    @Synchronized
    fun logs(): List<LogUpload> = ArrayList(logs)

    @JvmStatic
    @Synchronized
    fun endChatTimer(chid: String?) {
        if (chid != null) endedTimers.add(chid)
    }

    @JvmStatic
    @Synchronized
    fun endedTimers(): List<String> = ArrayList(endedTimers)

    // ── Articles ───────────────────────────────────────────────────────────

    @JvmStatic
    @Synchronized
    fun putArticle(id: String, title: String?, content: String?) {
        articles[id] = Article(id, title, content)
    }

    @JvmStatic
    @Synchronized
    fun article(id: String?): Article? = id?.let { articles[it] }

    // ── Internals ──────────────────────────────────────────────────────────

    private fun knownConversation(chid: String?): Conversation =
        conversation(chid) ?: throw ChatServerException(ERROR_UNKNOWN_CHAT, "Unknown chat $chid")

    private fun openConversation(chid: String?): Conversation {
        val conversation = knownConversation(chid)
        if (conversation.status == STATUS_CLOSED) {
            throw ChatServerException(ERROR_CHAT_CLOSED, "Chat $chid is closed")
        }
        return conversation
    }

    private fun nextId(): String = (++lastId).toString()

    /** Strictly increasing, so stored messages keep their order by server time. */
    private fun nextServerTime(): Long {
        lastServerTime = maxOf(System.currentTimeMillis(), lastServerTime + 1)
        return lastServerTime
    }

    private fun newMessage(
        conversation: Conversation,
        content: String?,
        type: String,
        sender: String,
        displayName: String?,
        value: String?,
        replyToUId: String?,
        meta: JsonElement?,
        attachment: JsonElement?,
        clientTime: Long,
    ): JsonObject = JsonObject().apply {
        addProperty("id", nextId())
        addProperty("chatId", conversation.chid)
        addProperty("conversationId", conversation.convID)
        addProperty("uniqueID", UUID.randomUUID().toString())
        addProperty("content", content)
        addProperty("type", type)
        addProperty("status", "Sent")
        addProperty("sender", sender)
        addProperty("displayName", displayName)
        addProperty("serverTime", nextServerTime())
        addProperty("clientTime", clientTime)
        addProperty("value", value)
        addProperty("replyToUId", replyToUId)
        meta?.let { add("meta", it) }
        attachment?.let { add("attachment", it) }
    }

    private fun parseJson(json: String?): JsonElement? =
        if (json.isNullOrBlank()) null else JsonParser.parseString(json)

    private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
}
