package com.zoho.livechat.android.modules.messages.data

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap

/** The messages of each chat, kept in memory, one state flow per chid. */
object MessagesStore {

    private val chats = ConcurrentHashMap<String, MutableStateFlow<List<Message>>>()

    private fun stateOf(chid: String): MutableStateFlow<List<Message>> =
        chats.getOrPut(chid) { MutableStateFlow(emptyList()) }

    /** The chat's messages as they change. */
    @JvmStatic
    fun flow(chid: String): StateFlow<List<Message>> = stateOf(chid).asStateFlow()

    /** The chat's messages now. */
    @JvmStatic
    fun get(chid: String?): List<Message> = chid?.let { chats[it]?.value } ?: emptyList()

    /** Adds the message, or replaces the one with its id. */
    @JvmStatic
    fun put(chid: String, message: Message) {
        stateOf(chid).update { list ->
            val index = list.indexOfFirst { it.id == message.id }
            if (index >= 0) list.toMutableList().also { it[index] = message } else list + message
        }
    }

    /** Sets all of the chat's messages. */
    @JvmStatic
    fun put(chid: String, messages: List<Message>) {
        stateOf(chid).value = messages.toList()
    }

    /**
     * Replaces the message [oldId] with [message] (in its place; at the end when [oldId] is not
     * held). Any other message with the new id goes, so it is never held twice.
     */
    @JvmStatic
    fun replace(chid: String, oldId: String, message: Message) {
        stateOf(chid).update { list ->
            val index = list.indexOfFirst { it.id == oldId }
            val rest = list.filterIndexed { i, m -> i == index || m.id != message.id }
            val at = rest.indexOfFirst { it.id == oldId }
            if (at >= 0) rest.toMutableList().also { it[at] = message } else rest + message
        }
    }

    /** Removes the message with that id; true when it was held. */
    @JvmStatic
    fun remove(chid: String?, id: String?): Boolean = removeIf(chid) { it.id == id }

    /** Removes the chat's messages that match; true when any was held. */
    @JvmStatic
    fun removeIf(chid: String?, predicate: (Message) -> Boolean): Boolean {
        val state = chid?.let { chats[it] } ?: return false
        var removed = false
        state.update { list -> list.filterNot(predicate).also { removed = it.size != list.size } }
        return removed
    }

    /** Forgets the chat's messages. */
    @JvmStatic
    fun clear(chid: String?) {
        chid?.let { chats[it] }?.value = emptyList()
    }

    /** Forgets all messages. */
    @JvmStatic
    fun clear() {
        chats.values.forEach { it.value = emptyList() }
    }
}
