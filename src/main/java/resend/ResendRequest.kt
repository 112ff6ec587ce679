/*
 * Before the server call, the stored copy of the failed message (found by chid and messageId) is
 * marked Sending; on any exception it is put back as Failure. Any field not given to the
 * constructor comes from that stored copy.
 */
package resend

import android.os.Handler
import android.os.Looper
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.messages.data.MessagesStore
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import json.GsonUtil
import server.ChatServer
import server.ChatServerException

/**
 * Resends a visitor's failed message through the server, on a background thread. On success the
 * failed message in the store is replaced by the one the server stored (Sent). The callback is
 * told on the main thread: onSuccess or onError, then onComplete.
 */
class ResendRequest(
    private val message: String?,
    private val visitorId: String?,
    private val messageId: String,
    private val chid: String?,
    private val callback: ResendListener,
) {
    fun send() {
        Thread({ resend() }, "resend-$messageId").start()
    }

    private fun resend() {
        // Without a chid, or with no stored message of that id, failed is null: the store is left
        // alone before the call, and the type sent is Text.
        val failed = chid?.let { id -> MessagesStore.get(id).firstOrNull { it.id == messageId } }
        try {
            failed?.let { MessagesStore.put(chid!!, it.copy(status = Message.f_2.Sending)) }
            // The text given to the constructor wins over the stored content, and the attachment
            // is sent as Gson JSON.
            val payload = ChatServer.resend(
                chid,
                messageId,
                message ?: failed?.content,
                failed?.type?.name ?: Message.g_2.Text.name,
                failed?.getAttachment()?.let { GsonUtil.getGson().toJson(it) },
                failed?.replyToUId,
            )
            // An unreadable payload throws, so it takes the failure path below.
            val stored = Message.Parser.parse(payload) ?: throw IllegalStateException("Unreadable payload $payload")
            MessagesStore.replace(stored.chatId ?: chid!!, messageId, stored)
            post {
                callback.onSuccess()
                callback.onComplete()
            }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
            failed?.let { MessagesStore.put(chid!!, it.copy(status = Message.f_2.Failure)) }
            // Only a ChatServerException carries a server code and description; any other
            // exception gives -1 and its toString.
            val code = (e as? ChatServerException)?.code ?: -1
            val description = (e as? ChatServerException)?.description ?: e.toString()
            post {
                callback.onError(e.message ?: description, code, description)
                callback.onComplete()
            }
        }
    }

    private fun post(action: () -> Unit) {
        // Callbacks go to the application manager's handler when there is one, else to a
        // main-looper handler.
        val handler = ZohoLiveChat.getApplicationManager()?.o() ?: Handler(Looper.getMainLooper())
        handler.post(action)
    }
}
