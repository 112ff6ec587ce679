package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.messages.data.MessagesStore
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import json.GsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import server.ChatServer
import sync.MessagesSync
import java.io.File

/**
 * The open chat's messages and what the chat screen does with them. Messages live in
 * [MessagesStore]; server calls run on [Dispatchers.IO].
 */
class ChatViewModel : ViewModel() {

    @Volatile
    private var currentChid: String? = null

    @Volatile
    private var initialTranscriptCallCompleted = false

    private val messages = MutableStateFlow<List<Message>?>(null)
    private var mirrorJob: Job? = null

    private val progress = MutableSharedFlow<List<MessageProgress>>(extraBufferCapacity = 16)
    private val sync = MutableSharedFlow<MessageSyncData>(extraBufferCapacity = 16)

    /** Upload progress of attachments being sent. */
    val progressFlow: SharedFlow<List<MessageProgress>> = progress.asSharedFlow()

    /** Emitted when a transcript sync has stored a chat's messages. */
    val syncFlow: SharedFlow<MessageSyncData> = sync.asSharedFlow()

    /** The uniqueID of the message the next one replies to. */
    val replyMessageUId = MutableStateFlow<String?>(null)

    /** The message (id or uniqueID) the next text edits. */
    val editMessageId = MutableStateFlow<String?>(null)

    var chatOpeningApiInProgress = false

    /** The current chat's messages (any order); null before a chat is set. */
    fun getMessagesStateFlow(): StateFlow<List<Message>?> = messages.asStateFlow()

    /**
     * Makes [chid] (or the chat of [convId]) the current chat and shows its stored messages; when
     * none are stored and the server holds the chat, its transcript is synced.
     */
    fun setAndRefreshCurrentConversationData(convId: String?, chid: String?) {
        val chatId = chid ?: ConversationProvider.getChatFromConvID(convId)?.chid ?: return
        if (chatId != currentChid || mirrorJob == null) {
            currentChid = chatId
            mirrorJob?.cancel()
            messages.value = MessagesStore.get(chatId)
            // Unconfined: the first value and every later change reach `messages` on the thread that
            // changed the store, at once unless that thread is inside another unconfined resume.
            mirrorJob = viewModelScope.launch(Dispatchers.Unconfined) {
                MessagesStore.flow(chatId).collect { if (currentChid == chatId) messages.value = it }
            }
        }
        if (MessagesStore.get(chatId).isEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                if (ChatServer.conversation(chatId) != null) {
                    val chat = ConversationProvider.getChat(chatId)
                    transcriptSync(chat?.convID ?: convId, chatId)
                }
            }
        }
    }

    /** Reads the current chat's messages again: a transcript sync from the server. */
    fun refreshMessages() {
        val chatId = currentChid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            transcriptSync(ConversationProvider.getChat(chatId)?.convID, chatId)
        }
    }

    fun updateUnreadCount(chid: String?, count: Int) {
        ConversationProvider.getChat(chid)?.unreadCount = count
    }

    /** Whether the current chat's feedback can no longer be given. */
    fun isFeedbackExpired(): Boolean = ConversationProvider.getChat(currentChid)?.isFeedbackExpired ?: false

    /** Sends the visitor's log lines to the server. */
    fun sendLog(visitorId: String?, convId: String?, chid: String?, logs: ArrayList<*>) {
        val lines = logs.map { it.toString() }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { ChatServer.recordLogs(visitorId, convId, chid, lines) }
                .exceptionOrNull()?.let { LiveChatUtil.log(it) }
        }
    }

    /** Stores a message locally (in its chat, else the current one). */
    fun addMessageAsync(message: Message, scrollToBottom: Boolean) {
        val chatId = message.chatId ?: currentChid ?: return
        MessagesStore.put(chatId, message)
        // Set here too: the mirror's resume is queued when this runs inside another unconfined
        // resume, and a caller may read the list right away.
        if (chatId == currentChid) messages.value = MessagesStore.get(chatId)
    }

    /**
     * Sends the visitor's message. With an edit pending and a text message, edits that message
     * instead. Otherwise the message shows at once as Sending, then is replaced by the one the server
     * stored (Sent), or marked Failure when sending fails.
     */
    fun sendMessage(
        conversationId: String?,
        chatId: String,
        visitorId: String,
        message: String?,
        type: Message.g_2,
        timestamp: String,
        attachment: Message.Attachment? = null,
        extras: Message.Extras? = null,
        attachedFile: File? = null,
        largeFile: Boolean = false,
        value: String? = null,
    ) {
        val editId = editMessageId.value
        if (editId != null && type == Message.g_2.Text) {
            editMessage(chatId, editId, message)
            resetMessageActionState()
            return
        }
        val localId = "local_$timestamp"
        val clientTime = timestamp.toLongOrNull() ?: System.currentTimeMillis()
        val replyTo = replyMessageUId.value
        val local = Message(
            id = localId,
            chatId = chatId,
            conversationId = conversationId,
            content = message,
            type = type,
            status = Message.f_2.Sending,
            sender = Message.VISITOR,
            // Until the server stores it, the message is placed by the time it was written.
            serverTime = clientTime,
            clientTime = clientTime,
            attachment = attachment,
            extras = extras,
            replyToUId = replyTo,
        )
        MessagesStore.put(chatId, local)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (attachedFile != null && !attachedFile.exists()) {
                    throw IllegalStateException("Attachment ${attachedFile.path} does not exist")
                }
                if (attachment != null) progress.emit(listOf(MessageProgress(localId, 0)))
                val payload = ChatServer.sendMessage(
                    chatId,
                    visitorId,
                    message,
                    type.name,
                    value,
                    replyTo,
                    attachment?.let { GsonUtil.getGson().toJson(it) },
                    clientTime,
                )
                if (attachment != null) progress.emit(listOf(MessageProgress(localId, 100)))
                val stored = Message.Parser.parse(payload) ?: throw IllegalStateException("Unreadable payload $payload")
                MessagesStore.replace(chatId, localId, stored)
            } catch (e: Exception) {
                LiveChatUtil.log(e)
                MessagesStore.get(chatId).firstOrNull { it.id == localId }?.let {
                    MessagesStore.put(chatId, it.copy(status = Message.f_2.Failure))
                }
            }
        }
        resetMessageActionState()
    }

    private fun editMessage(chatId: String, editId: String, content: String?) {
        val original = MessagesStore.get(chatId).firstOrNull { it.id == editId || it.uniqueID == editId }
        val uniqueID = original?.uniqueID ?: editId
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val stored = Message.Parser.parse(ChatServer.editMessage(chatId, uniqueID, content))
                    ?: throw IllegalStateException("Unreadable payload of $uniqueID")
                MessagesStore.replace(chatId, original?.id ?: stored.id, stored)
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            }
        }
    }

    /** Clears the reply and edit state. */
    fun resetMessageActionState() {
        replyMessageUId.value = null
        editMessageId.value = null
    }

    /**
     * Syncs the chat's transcript from the server into the store: the server's messages, plus the
     * local ones not sent yet or failed. Emits [syncFlow] and marks the initial transcript call done.
     */
    fun syncMessagesTranscript(
        convId: String?,
        visitorId: String?,
        chid: String?,
        rchatId: String?,
        isClosedChat: Boolean = false,
        isInitialSync: Boolean = false,
        syncType: MessagesSync.SyncType,
    ) {
        val chatId = chid ?: ConversationProvider.getChatFromConvID(convId)?.chid ?: return
        viewModelScope.launch(Dispatchers.IO) { transcriptSync(convId, chatId) }
    }

    private suspend fun transcriptSync(convId: String?, chatId: String) {
        try {
            // A chat the server does not hold keeps what is stored.
            if (ChatServer.conversation(chatId) != null) {
                val remote = ChatServer.transcript(chatId).mapNotNull { Message.Parser.parse(it) }
                val remoteIds = remote.mapTo(HashSet()) { it.id }
                val pending = MessagesStore.get(chatId).filter {
                    (it.status == Message.f_2.Sending || it.status == Message.f_2.Failure) && it.id !in remoteIds
                }
                MessagesStore.put(chatId, remote + pending)
            }
            sync.emit(MessageSyncData(chatId, MessagesStore.get(chatId).size))
        } catch (e: Exception) {
            LiveChatUtil.log(e)
        } finally {
            initialTranscriptCallCompleted = true
        }
    }

    fun isInitialTranscriptCallCompleted(): Boolean = initialTranscriptCallCompleted

    /** Removes the message locally. */
    fun deleteMessage(chatId: String?, id: String, isFailedMessage: Boolean = false) {
        MessagesStore.remove(chatId ?: currentChid, id)
    }

    /** Deletes the message on the server, then locally. */
    fun deleteMessageFromRemote(convId: String?, uniqueId: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (ChatServer.deleteMessage(convId, uniqueId)) {
                    val chatId = ConversationProvider.getChatFromConvID(convId)?.chid ?: currentChid
                    MessagesStore.removeIf(chatId) { it.uniqueID == uniqueId }
                } else {
                    LiveChatUtil.log("Message $uniqueId of conversation $convId was not deleted")
                }
            } catch (e: Exception) {
                LiveChatUtil.log(e)
            }
        }
    }

    override fun onCleared() {
        mirrorJob?.cancel()
        mirrorJob = null
    }
}
